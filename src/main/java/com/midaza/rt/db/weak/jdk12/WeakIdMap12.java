/*
 * Backs WeakIdMap with a MapOfLongToObject and a private reference queue on which every key made
 * by createWeakKey is registered; a null state manager yields no key.
 */
package com.midaza.rt.db.weak.jdk12;

import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.weak.WeakIdMap;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

final class WeakIdMap12 extends WeakIdMap {
    private final ReferenceQueue queue = new ReferenceQueue();
    protected final WeakIdMap.WeakIdKey createWeakKey(LocalStateManager lsm) {
        if (lsm == null) {
            return null;
        } else {
            return new WeakIdKey12(lsm, queue);
        }
    }
    protected final void processQueue() {
        Reference wk;
        // Drains all cleared keys without blocking and removes each one from the inherited map.
        while (((wk = queue.poll()) != null)) {
            this.hash.remove((WeakIdKey12) wk);
        }
    }

    WeakIdMap12(int initialCapacity, float loadFactor) {
        super(new MapOfLongToObject(initialCapacity, loadFactor));
    }
}
