/*
 * Hands out queued objects when any are waiting and otherwise asks the wrapped Factory, so callers
 * of create get reused and new objects alike. reuse puts an object back in the queue, and count
 * mirrors the queue size so that a limit can cap it.
 */
package com.midaza.rt.util.resource;

import com.midaza.rt.util.container.Queue;

public class Pool implements Factory {

    private final Object put_monitor = new Object();
    private final Object take_monitor = new Object();

    private final Queue reusables = new Queue();

    private Factory factory;

    private int limit;
    private int count;
    private boolean useLimit;

    public Pool(Factory factory) {
        limit = 0;
        count = 0;
        this.factory = factory;
        useLimit = false;
    }

    public Pool(Factory factory, int limit) {
        count = 0;
        this.factory = factory;
        this.limit = limit;
        useLimit = true;
    }

    public final void reuse(Object obj) {
        if (obj == null) {
            return;
        }

        synchronized (take_monitor) {
            synchronized (put_monitor) {
                // With limit 2 and two objects queued, a third reuse drops its object without
                // freeing it, and limit 0 keeps nothing.
                if (!useLimit || count < limit) {
                    reusables.put(obj);
                    count++;
                }
            }
        }
    }

    public final Object create() {
        synchronized (take_monitor) {
            Object obj = reusables.take();
            if (obj != null ) {
                count--;
                return obj;
            }
        }
        // Called outside the lock, so a slow factory does not hold up other takers.
        return factory.create();
    }

    public void clear() {
        synchronized (take_monitor) {
            synchronized (put_monitor) {
                Object obj;
                while((obj = reusables.take()) != null) {
                    count--;
                    if (obj instanceof Resource) {
                        ((Resource) obj).free();
                    }
                }
            }
        }
    }
}
