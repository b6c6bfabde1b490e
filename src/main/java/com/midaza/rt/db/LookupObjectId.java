/*
 * Plain value form of an object id made of a block id and an lVal/hVal pair, with conversions to
 * and from a long and a text form. Equality and hashing use only lVal and hVal, so instances
 * compare equal with any Identifiable, including state managers, that shares them. make parses
 * both the short and the database-qualified text forms and returns a LookupReference when a
 * nonzero class id is given.
 */
package com.midaza.rt.db;

import java.io.Serializable;
import java.util.StringTokenizer;

public class LookupObjectId implements Identifiable, Serializable
{
    public int blkId;

    public int lVal;

    public short hVal;

    public LookupObjectId()
    {
    }

    /**
     * Takes the low 32 bits as lVal and bits 32 to 47 as hVal, dropping higher bits; 8589934591
     * gives lVal -1 and hVal 1, with blkId 0.
     */
    public LookupObjectId(final long i)
    {
        this.blkId = 0;
        this.lVal = LookupObjectId.getLVal(i);
        this.hVal = LookupObjectId.getHVal(i);
    }

    public LookupObjectId(final int b, final int l, final short h)
    {
        this.blkId = b;
        this.lVal = l;
        this.hVal = h;
    }

    /**
     * A null source gives an id with all parts 0, which isNull reports as true.
     */
    public LookupObjectId(final Identifiable objectId)
    {
        this(objectId == null ? 0 : objectId._pt_getBlkId(), objectId == null ? 0
                : objectId._pt_getLVal(), objectId == null ? 0
                : objectId._pt_getHVal());
    }

    public final void _pt_assign(int blkId, int lVal, short hVal)
    {
        this.blkId = blkId;
        this.lVal = lVal;
        this.hVal = hVal;
    }

    public final int _pt_getBlkId()
    {
        return this.blkId;
    }

    public final int _pt_getLVal()
    {
        return this.lVal;
    }

    public final short _pt_getHVal()
    {
        return this.hVal;
    }

    public final void _pt_setBlkId(final int blkId)
    {
        this.blkId = blkId;
    }

    public final void _pt_setLVal(final int lVal)
    {
        this.lVal = lVal;
    }

    public final void _pt_setHVal(final short hVal)
    {
        this.hVal = hVal;
    }

    /**
     * lVal alone, consistent with equals, which compares lVal and hVal.
     */
    public final int hashCode()
    {
        return _pt_getLVal();
    }

    /**
     * blkId is ignored here, as in equals.
     */
    public final boolean isNull()
    {
        return _pt_getLVal() == 0 && _pt_getHVal() == 0;
    }

    public final long toLong()
    {
        return LookupObjectId.toLong(this);
    }

    public final static long toLong(final Identifiable objectId)
    {
        // The unsigned conversions stop sign extension: hVal -1 and lVal 5 give 65535 shifted by
        // 32 plus 5, which is 281470681743365.
        return ((long) convertToUnsigned(objectId._pt_getHVal()) << 32)
                | convertToUnsigned(objectId._pt_getLVal());
    }

    /**
     * This method is used to get the LVal from a long.
     * 
     * @param l
     *            to get the LVal
     * @return the LVal of a long
     */
    public final static int getLVal(long l)
    {
        return (int) l;
    }

    /**
     * This method is used to get the HVal from a long.
     * 
     * @param l
     *            to get the HVal
     * @return the HVal of a long
     */
    public final static short getHVal(long l)
    {
        // Arithmetic shift then truncation to 16 bits, so bits 48 and up are lost.
        return (short) (l >> 32);
    }

    public final boolean equals(final Object o)
    {
        // blkId is not compared, so ids differing only in block are equal.
        if (o == null || !(o instanceof Identifiable))
            return false;

        Identifiable id = (Identifiable) o;
        return (_pt_getLVal() == id._pt_getLVal()
                && _pt_getHVal() == id._pt_getHVal());
    }

    public String toString()
    {
        return LookupObjectId.toString(this);
    }

    public static String toStringImpl(final int dbId, final short hval,
            final int lval, final int blkId, final int classId)
    {
        // Prints hval, lval and blkId as unsigned and only the low 16 bits of classId: dbId 0,
        // hval -1, lval 7, blkId 0, classId 3 give "(0:65535-7#0, 3)".
        return "(" + Integer.toString(dbId) + ":" + convertToUnsigned(hval)
                + "-" + convertToUnsigned(lval) + "#"
                + convertToUnsigned(blkId) + ", "
                + Integer.toString(classId & 0xffff) + ")";
    }

    private static long convertToUnsigned(final int i)
    {
        if (i >= 0)
            return i;
        // Masks to the low 32 bits, so -1 becomes 4294967295.
        return 4294967295L & i;
    }

    private static int convertToUnsigned(final short i)
    {
        if (i >= 0)
            return i;
        // Masks to the low 16 bits, so -1 becomes 65535.
        return 65535 & i;
    }

    public static LookupObjectId make(final String oidSpec)
    {
        try
        {
            // Brackets, colon, dash, hash, comma and whitespace all separate tokens, so only the
            // numbers remain.
            final StringTokenizer st = new StringTokenizer(oidSpec,
                    "():-#\t\n, ");
            // A colon selects the long form: "(0:1-42#0, 5)" yields tokens 0, 1, 42, 0, 5; the
            // first is skipped and 5 becomes the class id.
            final boolean hasDbId = oidSpec.indexOf(":") >= 0;
            if (hasDbId) // (<dbid>:<hval>-<lval>#<blkid>) format
                st.nextToken();
            final short hval = (short) Integer.parseInt(st.nextToken());
            // Parsing as long before narrowing accepts the unsigned text toString prints, so
            // "4294967295" comes back as lVal -1.
            final int lval = (int) Long.parseLong(st.nextToken());
            final int blkid = (int) Long.parseLong(st.nextToken());
            short classId = 0;
            if (hasDbId) // (<dbid>:<hval>-<lval>#<blkid>, <classid>) format
                classId = (short) Integer.parseInt(st.nextToken());
            // A short form such as "(1-42#0)", or a long form with class id 0, yields a plain
            // LookupObjectId; only a nonzero class id yields a LookupReference.
            if (!hasDbId || classId == 0)
                return new LookupObjectId(blkid, lval, hval);
            else
                return new LookupReference(blkid, lval, hval, classId);
        } catch (final Exception e)
        {
            // Any parse error or missing token ends here, with the offending text in the message.
            throw LocalPersManagerFactory.userException(
                    "wrong object-id format, use (H-L#B) or (D:H-L#B, C), found: "
                            + oidSpec).Throw();
        }
    }

    public static String toString(final Identifiable objectId)
    {
        // The database id is always printed as 0, so this output always contains a colon and make
        // reads it back in the long form; a non-Referencable id prints class id 0 and so parses
        // back as a plain LookupObjectId.
        if (objectId instanceof Referencable)
            return (toStringImpl(0, objectId._pt_getHVal(), objectId
                    ._pt_getLVal(), objectId._pt_getBlkId(),
                    ((Referencable) objectId)._pt_getClassId()));
        else
            return (toStringImpl(0, objectId._pt_getHVal(), objectId
                    ._pt_getLVal(), objectId._pt_getBlkId(), 0));
    }
}
