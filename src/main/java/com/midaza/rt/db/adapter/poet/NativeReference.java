/*
 * Holds an object reference as four ints in a fixed array (high value, low value, block id, class
 * id) and compares references by the low and high values only.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.Referencable;

public final class NativeReference implements Referencable {

    /**
     * Slots are 0 for the high value (a short widened to int), 1 for the low value, 2 for the
     * block id and 3 for the class id. getReference returns this same array, so writes through it
     * change the reference.
     */
    private final int[] ref = new int[4];

    NativeReference() {}

    int[] getReference() {
        return ref;
    }

    /**
     * Leaves the class id in slot 3 untouched; set it separately with _pt_setClassId.
     */
    public void _pt_assign(int blkId, int lVal, short hVal) {
        ref[0] = hVal;
        ref[1] = lVal;
        ref[2] = blkId;
    }

    public short _pt_getHVal() {
        return (short)ref[0];
    }

    public int _pt_getLVal() {
        return ref[1];
    }

    public int _pt_getBlkId() {
        return ref[2];
    }

    public int _pt_getClassId() {
        return ref[3];
    }

    public void _pt_setClassId(int classId) {
        ref[3] = classId;
    }

    public void clear() {
        ref[0] = ref[1] = ref[2] = ref[3] = 0;
    }

    public String toString() {
        return LookupObjectId.toStringImpl(0, _pt_getHVal(), _pt_getLVal(), _pt_getBlkId(), _pt_getClassId());
    }

    /**
     * Matches any Identifiable with the same low and high value, ignoring block and class id.
     * hashCode uses only the low value, so equal objects hash alike.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Identifiable)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        Identifiable id = (Identifiable)obj;
        return id._pt_getLVal() == _pt_getLVal() && id._pt_getHVal() == _pt_getHVal();
    }

    public int hashCode() {
        return _pt_getLVal();
    }

}
