/*
 * Supplies the strong form of the adapter. Each factory returns a set, id map or queue whose
 * wrappers hold plain references, so the collector never clears them.
 */
package com.midaza.rt.db.weak.strong;

import com.midaza.rt.db.weak.WeakIdMap;
import com.midaza.rt.db.weak.WeakQueue;
import com.midaza.rt.db.weak.WeakReferences;
import com.midaza.rt.db.weak.WeakSet;

public final class AdapterImpl implements WeakReferences.WeakAdapter {
    public WeakSet createWeakSet() {
        return new WeakSetStrong();
    }

    public WeakIdMap createWeakIdMap(int initialCapacity, float loadFactor) {
        return new WeakIdMapStrong(initialCapacity, loadFactor);
    }

    public WeakQueue createWeakQueue() {
        return new WeakQueueStrong();
    }
}
