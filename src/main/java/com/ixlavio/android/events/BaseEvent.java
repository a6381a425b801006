package com.ixlavio.android.events;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A state that does nothing unless dispatch is overridden. States are passed in Intents (for
 * example as "setFinalState"), so each one is Serializable and deserializes back to the one
 * instance of its class, which keeps identity checks such as getCurrentState() == x working.
 */
public abstract class BaseEvent implements Event, Serializable {

    private static final long serialVersionUID = 7364591249186301207L;

    private static final Map<Class<?>, BaseEvent> INSTANCES = new HashMap<Class<?>, BaseEvent>();

    protected BaseEvent() {
        synchronized (INSTANCES) {
            if (!INSTANCES.containsKey(getClass()))
                INSTANCES.put(getClass(), this);
        }
    }

    @Override
    public void dispatch(Object... args) {
    }

    protected Object readResolve() {
        synchronized (INSTANCES) {
            BaseEvent instance = INSTANCES.get(getClass());
            return instance != null ? instance : this;
        }
    }
}
