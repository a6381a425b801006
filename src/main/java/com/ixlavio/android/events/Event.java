package com.ixlavio.android.events;

/**
 * One state of a StateMachine: what happens when the machine enters it.
 */
public interface Event {

    /**
     * Runs on the machine's thread when the state is entered, with the arguments given to the
     * transition.
     */
    void dispatch(Object... args);
}
