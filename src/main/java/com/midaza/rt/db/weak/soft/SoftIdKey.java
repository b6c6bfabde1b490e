package com.midaza.rt.db.weak.soft;

import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.weak.WeakIdMap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * A soft reference to an identifiable object, keyed by its longId.
 * <p>
 * Keys of this type are chained through their {@code next} field, so an instance
 * cannot be used with different maps.
 */
final class SoftIdKey extends SoftReference implements WeakIdMap.WeakIdKey {
    /**
     * The longId used as the key.
     */
    final long asLong;

    // constructor
    // ---------------------------------------------------------------------------------------------

    SoftIdKey(Identifiable strong, ReferenceQueue queue) {
        // The key is enqueued on queue once the collector clears it, so its owner can unlink it.
        super(strong, queue);

        asLong = LookupObjectId.toLong(strong);

        // The hash is taken while the referent is still strongly held, so it stays fixed after the
        // reference is cleared.
        hashCode = strong.hashCode();
    }

    // object
    // ---------------------------------------------------------------------------------------------

    public boolean equals(Object object) {
        if (this == object) {
            return true;

        } else if (object instanceof SoftIdKey) {
            SoftIdKey idkey = (SoftIdKey) object;

            // Equality uses the id only, not the referent, so a cleared key still matches its id.
            return asLong == idkey.asLong;

        } else {
            return false;
        }
    }


// local state
// ---------------------------------------------------------------------------------------------

    /**
     * The hashcode.
     */
    private final int hashCode;

    public int hashCode() {
        return hashCode;
    }

    // dump
    // ---------------------------------------------------------------------------------------------

    public String toString() {
        // After clearing, get returns null and this prints "<[null]>".
        return "<[" + get() + "]>";
    }


    // local implementation
    // *********************************************************************************************

    SoftIdKey next;
}
