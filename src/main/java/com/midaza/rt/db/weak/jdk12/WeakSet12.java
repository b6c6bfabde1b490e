/*
 * Holds objects weakly as WeakKey12 entries mapped to themselves in a HashMap, and add and remove
 * first purge cleared entries.
 */
package com.midaza.rt.db.weak.jdk12;

import com.midaza.rt.db.weak.WeakSet;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Iterator;

final class WeakSet12 implements WeakSet {
    final static boolean DEBUG = false;
    private final ReferenceQueue queue = new ReferenceQueue();
    private final HashMap weakRefsSet = new HashMap();

    private void processQueue() {
        Reference wk;
        Object old;
        while ((wk = queue.poll()) != null) {
            // Cleared keys with equal hashes compare equal, so remove may hand back a different
            // cleared entry; that one is put back, to be purged when its own reference is polled.
            if (((null != (old = weakRefsSet.remove(wk)))) && (old != wk)) {
                weakRefsSet.put(old, old);
            }
        }
    }

    public synchronized void add(Object obj) {
        processQueue();
        WeakKey12 weak = new WeakKey12(obj, queue);
        weakRefsSet.put(weak, weak);
    }

    public synchronized void remove(Object obj) {
        processQueue();
        weakRefsSet.remove(new WeakKey12(obj));
    }

    /**
     * Removes entries in iteration order, discarding cleared ones, until one still holds its
     * object, which is returned; returns null when none remains.
     */
    public synchronized Object pick() {
        Iterator iter = weakRefsSet.keySet().iterator();
        while (iter.hasNext()) {
            WeakKey12 weak = (WeakKey12) iter.next();
            iter.remove();
            Object ret = weak.get();
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    public synchronized String toString() {
        return weakRefsSet.toString();
    }

}
