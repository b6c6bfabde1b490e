/*
 * Keeps a set of softly held objects in a HashMap from each SoftKey to itself, with every public
 * method synchronized. add and remove first drain the queue of cleared keys. pick removes entries
 * in iteration order, dropping cleared ones, and returns the first live object, or null when none
 * is left.
 */
package com.midaza.rt.db.weak.soft;

import com.midaza.rt.db.weak.WeakSet;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Iterator;

final class SoftSet implements WeakSet {
    static final boolean DEBUG = false;

    public synchronized void add(Object value) {
        processQueue();
        SoftKey key = new SoftKey(value, queue);

        weakRefsSet.put(key, key);
    }

    public synchronized void remove(Object value) {
        processQueue();

        // A SoftKey with no queue around the value is equal to the stored key and has the same
        // hash, so it finds that entry.
        weakRefsSet.remove(new SoftKey(value));
    }

    public synchronized Object pick() {
        for (Iterator iter = weakRefsSet.keySet().iterator(); iter.hasNext(); ) {
            SoftKey key = (SoftKey) iter.next();
            iter.remove();

            Object r = key.get();

            if (r != null) {
                return r;
            }
        }

        return null;
    }

    public synchronized String toString() {
        return weakRefsSet.toString();
    }

// local implementation
// *********************************************************************************************

    private void processQueue() {
        Reference weakRef;

        while ((weakRef = queue.poll()) != null) {
            // Two cleared keys with the same hash compare equal, so this remove may take out a
            // different cleared entry than weakRef.
            Object key = weakRefsSet.remove(weakRef);

            // An equal but different key was removed: put it back
            if (key != null && key != weakRef)
                weakRefsSet.put(key, key);
        }
    }


// local state
// ---------------------------------------------------------------------------------------------

    private final ReferenceQueue queue = new ReferenceQueue();

    private final HashMap weakRefsSet = new HashMap();
}
