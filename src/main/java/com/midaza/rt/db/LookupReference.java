/*
 * Links an object id to a class id. The value is built from raw parts, from another identifiable
 * object, or by parsing text. It prints through toStringImpl. A null source object gives all-zero
 * parts.
 */
package com.midaza.rt.db;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Object id reference that also carries a class id.
 */

public final class LookupReference extends LookupObjectId implements Referencable, Serializable {


    public int classId;

    public LookupReference(int blkId, int lVal, short hVal, int clsId) {
        super(blkId, lVal, hVal);
        this.classId = clsId;
    }

    public LookupReference() {

    }


    /**
     * Text is split on any of "():-#", comma, tab, newline or space. For example, "(3:1-42#7, 5)"
     * has a colon, so the leading 3 is skipped, giving hVal 1, lVal 42, blkId 7 and classId 5.
     * "(1-42#7)" leaves classId at 0. A missing or non-numeric token raises the user exception.
     */
    public LookupReference(String oid) {
        try {
            StringTokenizer st = new StringTokenizer(oid, "():-#\t\n, ");
            boolean hasCid = oid.indexOf(":") >= 0;
            if (hasCid) {
                st.nextToken();
            }

            this.hVal = (short) Integer.parseInt(st.nextToken());
            this.lVal = (int) Long.parseLong(st.nextToken());
            this.blkId = (int) Long.parseLong(st.nextToken());
            this.classId = 0;

            if (hasCid) {
                this.classId = (short) Integer.parseInt(st.nextToken());
            }

        } catch (Exception x) {
            throw LocalPersManagerFactory.userException("wrong object-id format, use (H-L#B) or (D:H-L#B, C), found: " + oid).Throw();
        }
    }


    /**
     * A null id gives zero block, low and high parts, while the class id argument is still kept.
     */
    public LookupReference(Identifiable id, int classId) {
        this(id != null ? id._pt_getBlkId() : 0,
                id != null ? id._pt_getLVal() : 0,
                id != null ? id._pt_getHVal() : 0,
                classId
        );
    }

    public LookupReference(Referencable pc) {
        this(pc, pc != null ? pc._pt_getClassId() : 0);
    }


    public int _pt_getClassId() {
        return classId;
    }

    public void _pt_setClassId(int classId) {
        this.classId = classId;
    }


    public String toString() {
        return toStringImpl(0, this._pt_getHVal(), this._pt_getLVal(), this._pt_getBlkId(), this._pt_getClassId());
    }


    /**
     * The argument's toString must use one of the formats the string constructor accepts.
     */
    public static LookupReference connectedOID(Object oid) {
        return new LookupReference(oid.toString());

    }

}
