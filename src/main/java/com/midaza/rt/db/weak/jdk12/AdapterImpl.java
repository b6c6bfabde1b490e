/*
 * Supplies the java.lang.ref based weak set, weak id map and weak queue through the
 * WeakReferences.WeakAdapter factory methods, with each call returning a new instance.
 */
package com.midaza.rt.db.weak.jdk12;

import com.midaza.rt.db.weak.WeakIdMap;
import com.midaza.rt.db.weak.WeakQueue;
import com.midaza.rt.db.weak.WeakReferences;
import com.midaza.rt.db.weak.WeakSet;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public final class AdapterImpl implements WeakReferences.WeakAdapter {
    public WeakSet createWeakSet() {
        return new WeakSet12();
    }

    public WeakIdMap createWeakIdMap(int initialCapacity, float loadFactor) {
        return new WeakIdMap12(initialCapacity, loadFactor);
    }

    public WeakQueue createWeakQueue() {
        return new WeakQueue12();
    }

    public AdapterImpl() {
        // Naming the three java.lang.ref classes as literals makes construction depend on their
        // presence at runtime, and the constructor throws RuntimeException if any literal is null.
        Class queueClass = ReferenceQueue.class;
        Class referenceClass = Reference.class;
        Class weakReferenceClass = WeakReference.class;
        if (queueClass == null || referenceClass == null || weakReferenceClass == null) {
            throw new RuntimeException("no jdk12 weak reference");
        }
    }

}
