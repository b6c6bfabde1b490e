package com.midaza.rt.util.event;

import java.lang.reflect.Method;
import java.util.EventObject;

/**
 * Takes a reflective Method rather than a typed call, so one dispatcher serves any listener
 * interface. Broadcaster.locate supplies such methods.
 */
public interface EventDispatcher {

    /**
     * <p>
     * Dispatches a specified event to all registered listeners.
     * Nothing is done if no listeners are currently registered.
     * </p>
     *
     * @param method A method that represents a broadcast method.
     *               Must be a valid method object; <tt>not null</tt>
     * @param evento The event to broadcast.
     *               Must be a non-null object of the expected event type;
     */
    public void dispatch(Method method, EventObject evento);
}
