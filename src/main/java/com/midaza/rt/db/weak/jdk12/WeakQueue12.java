/*
 * Acts as the ReferenceQueue itself: references it creates register with it, and pollWeakReference
 * returns them without blocking once they are cleared.
 */
package com.midaza.rt.db.weak.jdk12;

import com.midaza.rt.db.weak.WeakQueue;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class WeakQueue12 extends ReferenceQueue
        implements WeakQueue {

    public Object createWeakReference(Object referent) {
        return new WeakReference(referent, this);
    }

    public Object pollWeakReference() {
        return poll();
    }

    public Object getReferent(Object ref) {
        return ((Reference) ref).get();
    }

}
