package com.ixlavio.android.events;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs states one after the other on its own thread, named after the machine.
 *
 * States come in two kinds. Chained states (addInitialState, addState) make up the flow: entering
 * one makes it the current state, and each is registered with the state it normally follows.
 * Independent states (addIndependentState) are side actions: they are dispatched but leave the
 * current state as it is.
 *
 * A transition asked for on the machine's thread (a state moving on from its own dispatch) runs
 * at once on that thread; from any other thread it is queued there, so a state may block (for
 * example waiting for a service to bind) without blocking the caller.
 */
public class StateMachine {

    private static final String TAG = StateMachine.class.getSimpleName();

    private final String name;
    private Event initialState = null;
    private final Map<Event, Event> previousStates = new HashMap<Event, Event>();
    private final Set<Event> independentStates = new HashSet<Event>();
    private boolean built = false;

    private volatile Event currentState = null;
    private Event nextState = null;
    private Object[] nextArgs = null;

    private HandlerThread thread = null;
    private Handler handler = null;

    public StateMachine(String name) {
        this.name = name;
    }

    public void addInitialState(Event state) {
        checkNotBuilt();
        initialState = state;
        currentState = state;
    }

    /**
     * Registers a chained state with the state it follows in the flow.
     */
    public void addState(Event state, Event previousState) {
        checkNotBuilt();
        previousStates.put(state, previousState);
    }

    public void addIndependentState(Event state) {
        checkNotBuilt();
        independentStates.add(state);
    }

    /**
     * Closes the registration: every state a chained state follows must be registered itself.
     */
    public void build() {
        checkNotBuilt();
        if (initialState == null)
            throw new IllegalStateException(name + ": no initial state");
        for (Map.Entry<Event, Event> e : previousStates.entrySet()) {
            if (!isRegistered(e.getValue()))
                throw new IllegalStateException(name + ": state " + e.getKey()
                        + " follows an unregistered state " + e.getValue());
        }
        built = true;
    }

    /**
     * Back to the initial state; pending work is dropped and the machine's thread ends.
     */
    public synchronized void reset() {
        currentState = initialState;
        nextState = null;
        nextArgs = null;
        if (thread != null) {
            thread.quit();
            thread = null;
            handler = null;
        }
    }

    public synchronized void setNextState(Event state, Object... args) {
        if (!built)
            throw new IllegalStateException(name + " is not built");
        if (!isRegistered(state))
            throw new IllegalArgumentException(name + ": unknown state " + state);
        nextState = state;
        nextArgs = args;
    }

    public synchronized Event getNextState() {
        return nextState;
    }

    public Event getCurrentState() {
        return currentState;
    }

    /**
     * Enters the given state with the arguments set for it by setNextState.
     */
    public void moveTo(final Event state) {
        final Object[] args;
        final Handler target;
        synchronized (this) {
            if (state == null || !isRegistered(state))
                throw new IllegalArgumentException(name + ": unknown state " + state);
            args = (state == nextState && nextArgs != null) ? nextArgs : new Object[0];
            nextState = null;
            nextArgs = null;
            if (!independentStates.contains(state)) {
                Event expected = previousStates.get(state);
                if (expected != null && expected != currentState)
                    android.util.Log.d(TAG, name + ": entering " + state + " from " + currentState
                            + " instead of " + expected);
                currentState = state;
            }
            target = getHandler();
        }
        if (Looper.myLooper() == target.getLooper()) {
            state.dispatch(args);
        } else {
            target.post(new Runnable() {
                @Override
                public void run() {
                    state.dispatch(args);
                }
            });
        }
    }

    private boolean isRegistered(Event state) {
        return state == initialState || previousStates.containsKey(state) || independentStates.contains(state);
    }

    private void checkNotBuilt() {
        if (built)
            throw new IllegalStateException(name + " is already built");
    }

    private Handler getHandler() {
        if (handler == null) {
            thread = new HandlerThread(name);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
