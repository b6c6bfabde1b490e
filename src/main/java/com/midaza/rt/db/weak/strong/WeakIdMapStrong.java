package com.midaza.rt.db.weak.strong;

import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.weak.WeakIdMap;

/**
 * Keys hold their objects strongly and are never cleared, so there is nothing to purge.
 */
final class WeakIdMapStrong extends WeakIdMap {
    protected final WeakIdKey createWeakKey(LocalStateManager value) {
        return (value == null) ? null : new WeakIdKeyStrong(value);
    }

    /**
     * Empty, since strong keys are never cleared and no queue exists.
     */
    protected final void processQueue() {

    }

    WeakIdMapStrong(int initialCapacity, float loadFactor) {
        super(new MapOfLongToObject(initialCapacity, loadFactor));
    }

    /**
     * A strong reference to an identifiable object, keyed by its longId.
     * <p>
     * Keys of this type are chained through their {@code next} field, so an instance
     * cannot be used with different maps.
     */
    final static class WeakIdKeyStrong extends WeakKeyStrong implements WeakIdMap.WeakIdKey {
        /**
         * The longId used as the key.
         */
        final long asLong;

        WeakIdKeyStrong next;

        WeakIdKeyStrong(Identifiable strong) {
            super(strong);

            // The id is fixed at construction and drives both hashing and equality.
            asLong = LookupObjectId.toLong(strong);
        }

        public boolean equals(Object object) {
            if (this == object)
                return true;
            else if (object instanceof WeakIdKeyStrong) {
                WeakIdKeyStrong idkey = (WeakIdKeyStrong) object;

                return asLong == idkey.asLong;
            } else
                return false;
        }

        public final int hashCode() {
            // Folds the high and low halves of the id, matching equals, which compares ids only.
            // For example, 0x100000002 gives 1 ^ 2 = 3.
            return (int) (asLong ^ (asLong >>> 32));
        }
    }
}
