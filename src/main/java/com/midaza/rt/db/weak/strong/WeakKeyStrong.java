/*
 * Holds an object in an ordinary field behind a reference-like get, with equality and hash
 * following the held object, so it can stand where soft keys are used.
 */
package com.midaza.rt.db.weak.strong;

class WeakKeyStrong {
    WeakKeyStrong(Object ref) {
        strong = ref;
        // Calling hashCode on ref makes a null ref throw NullPointerException here.
        hash = ref.hashCode();
    }

    public boolean equals(Object p) {
        if (this == p) {
            return true;
        }

        Object pRef;

        if (p instanceof WeakKeyStrong) {
            pRef = ((WeakKeyStrong) p).get();
        } else {
            pRef = p;
        }

        Object thisRef = this.get();

        if (thisRef == null) {
            if (pRef == null) {
                return true;
            }

            return false;
        }

        return thisRef.equals(pRef);
    }

    public int hashCode() {
        return hash;
    }

    public final String toString() {
        return "<[" + get() + "]>";
    }

    public final Object get() {
        return strong;
    }

    private int hash;
    private Object strong;
}
