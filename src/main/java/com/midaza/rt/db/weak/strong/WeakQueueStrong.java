/*
 * Provides the queue interface without any queuing. Created wrappers hold their object strongly,
 * so polling always returns null and getReferent returns the held object.
 */
package com.midaza.rt.db.weak.strong;

import com.midaza.rt.db.weak.WeakQueue;

final class WeakQueueStrong implements WeakQueue {
    public Object createWeakReference(Object obj) {
        return new WeakKeyStrong(obj);
    }

    public Object pollWeakReference() {
        return null;
    }

    public Object getReferent(Object weakReference) {
        return ((WeakKeyStrong) weakReference).get();
    }
}
