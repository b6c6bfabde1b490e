/*
 * Wraps an object in a SoftReference whose equality follows the referent, so a HashMap can find an
 * entry through a fresh wrapper around an equal object. The hash is taken once, at construction,
 * so it stays fixed after the referent is cleared.
 */
package com.midaza.rt.db.weak.soft;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

final class SoftKey extends SoftReference {
    SoftKey(Object ref, ReferenceQueue queue) {
        super(ref, queue);

        hash = ref.hashCode();
    }

    SoftKey(Object ref) {
        super(ref);

        hash = ref.hashCode();
    }

    public boolean equals(Object p) {
        if (this == p) {
            return true;
        }

        Object pRef;

        if (p instanceof SoftReference) {
            pRef = ((SoftReference) p).get();
        } else {
            pRef = p;
        }

        Object thisRef = this.get();

        // A cleared reference equals only another cleared reference, or a null or cleared
        // argument.
        if (thisRef == null) {
            if (pRef == null) {
                return true;
            }

            return false;
        }

        return thisRef.equals(pRef);
    }

    public final int hashCode() {
        return hash;
    }

    public final String toString() {
        return "<[" + get() + "]>";
    }

    private int hash;
}
