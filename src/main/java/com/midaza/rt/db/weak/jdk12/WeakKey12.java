/*
 * Wraps an object in a weak reference whose equality and hash follow the referent, for use as a
 * HashMap key; the queue-less constructor serves as a lookup probe.
 */
package com.midaza.rt.db.weak.jdk12;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class WeakKey12 extends WeakReference {
    private int hash;

    WeakKey12(Object obj, ReferenceQueue queue) {
        super(obj, queue);
        // The hash is fixed at construction so the key can still be found after the referent is
        // collected.
        this.hash = obj.hashCode();
    }

    WeakKey12(Object obj) {
        super(obj);
        this.hash = obj.hashCode();
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        Object other = o;
        if (o instanceof WeakReference) {
            other = ((WeakReference) o).get();
        }
        Object me = get();
        // Two cleared references compare equal, and a reference argument is compared by its
        // referent.
        if (me == null) {
            if (other == null) {
                return true;
            } else {
                return false;
            }
        }
        return me.equals(other);
    }

    public final int hashCode() {
        return this.hash;
    }

    public final String toString() {
        return "<[" + get() + "]>";
    }
}
