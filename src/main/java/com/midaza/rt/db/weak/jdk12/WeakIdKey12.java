/*
 * Holds a weak reference to an Identifiable together with its long id and a chain link, so
 * MapOfLongToObject can hash and compare it after the referent has been collected.
 */
package com.midaza.rt.db.weak.jdk12;

import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.weak.WeakIdMap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class WeakIdKey12 extends WeakReference implements WeakIdMap.WeakIdKey {
    final long asLong;
    WeakIdKey12 next;
    private final int hashCode;

    WeakIdKey12(Identifiable obj, ReferenceQueue queue) {
        super(obj, queue);
        this.asLong = LookupObjectId.toLong(obj);
        // The hash code is taken once from the referent so it stays fixed after clearing, while
        // equals compares only ids.
        this.hashCode = obj.hashCode();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WeakIdKey12)) {
            return false;
        }
        long anAsLong = ((WeakIdKey12) o).asLong;
        return this.asLong == anAsLong;
    }

    public int hashCode() {
        return hashCode;
    }

    public final String toString() {
        return "<[" + get() + "]>";
    }
}
