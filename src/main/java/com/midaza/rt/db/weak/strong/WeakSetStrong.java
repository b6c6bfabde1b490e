/*
 * Keeps objects in a HashSet of WeakKeyStrong wrappers, with every public method synchronized.
 * Because wrappers compare by the wrapped object, remove finds an entry through a new wrapper.
 * pick removes and returns the first object in set order, or null when the set is empty.
 */
package com.midaza.rt.db.weak.strong;

import com.midaza.rt.db.weak.WeakSet;

import java.util.HashSet;
import java.util.Iterator;

final class WeakSetStrong implements WeakSet {

    static final boolean DEBUG = false;

    public synchronized void add(Object ref) {
        WeakKeyStrong key = new WeakKeyStrong(ref);

        weakRefsSet.add(key);
    }

    public synchronized void remove(Object ref) {
        weakRefsSet.remove(new WeakKeyStrong(ref));
    }

    public synchronized Object pick() {
        for (Iterator iter = weakRefsSet.iterator(); iter.hasNext(); ) {
            WeakKeyStrong key = (WeakKeyStrong) iter.next();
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


// local state
// ---------------------------------------------------------------------------------------------

    private final HashSet weakRefsSet = new HashSet();
}
