package com.midaza.rt.util.event;

import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.EventObject;

/**
 * <p>
 * The event broadcaster class for use with the event support interface.
 *
 * Event broadcasters should be fully thread-safe.
 * </p>
 *
 */
public abstract class Broadcaster implements EventSupport, EventDispatcher {

    public abstract void addListener(EventListener listener);

    /**
     * Every broadcaster from this factory is a BroadcasterImp, so the deferred-removal rules of
     * that class apply to all of them.
     */
    public static Broadcaster create() {
        return new BroadcasterImp();
    }

    public abstract void dispatch(Method method, EventObject evento);

    /**
     * <p>
     * Checks if any listeners are registered with the broadcaster.
     * </p>
     *
     * @return <tt>true</tt> if at least one listener is registered;<br>
     * <tt>false</tt> otherwise
     */
    public abstract boolean hasListener();

    /**
     * <p>
     * Locates a method for broadcasting by name.
     * </p>
     *
     * @param c The listener interface to search for the method.
     *          Must be a valid class object; <tt>not null</tt>
     * @param name - The name of the broadcast method.
     * Must be a non-null, non-empty string;
     * @return A method object that represents the broadcast method found in the listener interface.
     * @throws IllegalArgumentException if the method was not found.
     */
    public static Method locate(Class c, String name) {
        // getMethods includes inherited public methods, in no fixed order, and the first name
        // match wins. Overloads sharing a name are therefore not told apart.
        Method m[] = c.getMethods();
        for (int i = 0; i < m.length; i++) {
            if (m[i].getName().equals(name))
                return m[i];
        }
        // Fails loudly instead of returning null, so a static field initialised from this call
        // makes its class fail to load.
        throw new IllegalArgumentException(new StringBuffer("cannot locate method '").append(name).append("' in ").append(c).toString());
    }

    /**
     * <p>
     * Removes all listeners that are registered.
     * </p>
     */
    public abstract void removeAllListeners();

    public abstract void removeListener(EventListener listener);
}
