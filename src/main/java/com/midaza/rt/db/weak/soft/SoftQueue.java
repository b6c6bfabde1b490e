/*
 * Serves as both the reference queue and the WeakQueue. References it creates register with
 * itself, so pollWeakReference returns them once the collector clears their referents.
 */
package com.midaza.rt.db.weak.soft;

import com.midaza.rt.db.weak.WeakQueue;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

final class SoftQueue extends ReferenceQueue implements WeakQueue {
    public Object createWeakReference(Object obj) {
        return new SoftReference(obj, this);
    }

    public Object pollWeakReference() {
        return poll();
    }

    public Object getReferent(Object weakReference) {
        return ((Reference) weakReference).get();
    }
}
