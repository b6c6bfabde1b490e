/*
 * Backs the generic id map with a MapOfLongToObject of SoftIdKey entries. All of these entries
 * register with one private reference queue. processQueue drains that queue and hands each cleared
 * key to hash.remove.
 */
package com.midaza.rt.db.weak.soft;

import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.weak.WeakIdMap;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

final class SoftIdMap extends WeakIdMap {
    protected final WeakIdKey createWeakKey(LocalStateManager value) {
        return (value == null) ? null : new SoftIdKey(value, queue);
    }

    protected final void processQueue() {
        // Only keys made by createWeakKey are registered with queue, so every polled reference is
        // a SoftIdKey.
        for (Reference ref; (ref = queue.poll()) != null; ) {
            hash.remove((SoftIdKey) ref);
        }
    }

    SoftIdMap(int initialCapacity, float loadFactor) {
        super(new MapOfLongToObject(initialCapacity, loadFactor));
    }

    private final ReferenceQueue queue = new ReferenceQueue();

}
