/*
 * Supplies the soft-reference form of the weak-reference adapter. Each factory method returns a
 * new set, id map or queue built on SoftReference, so a referent stays until the collector clears
 * it.
 */
package com.midaza.rt.db.weak.soft;

import com.midaza.rt.db.weak.WeakIdMap;
import com.midaza.rt.db.weak.WeakQueue;
import com.midaza.rt.db.weak.WeakReferences;
import com.midaza.rt.db.weak.WeakSet;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public final class AdapterImpl implements WeakReferences.WeakAdapter {
    public WeakSet createWeakSet() {
        return new SoftSet();
    }

    public WeakIdMap createWeakIdMap(int initialCapacity, float loadFactor) {
        return new SoftIdMap(initialCapacity, loadFactor);
    }

    public WeakQueue createWeakQueue() {
        return new SoftQueue();
    }

    /**
     * Resolving the three class literals makes construction depend on the java.lang.ref types
     * being loadable.
     */
    public AdapterImpl() {
        Class softR = SoftReference.class;
        Class refQ = ReferenceQueue.class;
        Class ref = Reference.class;

        if (softR == null || refQ == null || ref == null)
            throw new RuntimeException("no soft weak reference");
    }
}
