package com.midaza.jdo;

import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LookupObjectId;

import javax.jdo.spi.PersistenceCapable;

/**
 * ObjectId utility class.
 *
 * @keep-all
 */
public class ObjectIds {

    private ObjectIds() { }

    /**
     * Returns a persistent hashcode of the obj.
     * @return 0 if the object is null
     */
    public static int persistentHashCode(Object obj) {
        // Null gives 0. A non-Identifiable argument fails in cast with the castException error.
        if (obj == null) return 0;
        return cast(obj)._pt_getLVal();
    }

    /**
     * Make an object id from the string name.
     */
    public static Object makeObjectId(String name) {
        return LookupObjectId.make(name);
    }

    /**
     * Make an object id from the LUN.
     */
    public static Object makeObjectId(long lun) {
        return new LookupObjectId(lun);
    }

    /**
     * Make an object id from cluster, page, slot values.
     */
    public static Object makeObjectId(int cluster, int page, short slot) {
        return new LookupObjectId(cluster, page, slot);
    }

    /**
     * Convert an object id to a long value.
     */
    public static long toLong(Object id) {
        // Null gives 0. This is the same result persistentHashCode gives for null, so 0 alone does
        // not tell a null id apart.
        if (id == null) return 0;
        return LookupObjectId.toLong(cast(id));
    }

    /**
     * Format an object id to a human readable string.
     * Useful when debugging or in a Debugger.
     * Return format will be "lun/ver_cnt:name".
     * If the object is locked for update, then the return will
     * be "[lun/ver_cnt:name]"
     */
    public static String toString(Object id) {
        // Null yields an empty string rather than an exception.
        if (id == null) return "";
        return LookupObjectId.toString(cast(id));
    }

    /**
     * Returns true if the given object is a well-formed ObjectId.
     * Useful when debugging or in a Debugger.
     */
    public static boolean isObjectId(Object id) {
        // This tests the same type that cast accepts. A true result means toLong and toString will
        // not throw the cast exception.
        return (id instanceof Identifiable);
    }

    /**
     * @param pc The persistent object.
     * @return -1 The given parameter was not persistent.
     * @return 0 LUN is not assigned (for example, if not persistent names
     * were bound to the object)
     * @return lun The logical unit number which identifies the object.
     */
    public static long getLongId(PersistenceCapable pc) {
        return LocalPersistenceManager.getLongId(pc);
    }

    /**
     * Unlike the manager and factory casts, this one does not unwrap Wraplet wrappers.
     */
    private static Identifiable cast(Object id) {
        try {
            return (Identifiable) id;
        }
        catch (ClassCastException ex) {
            throw PersistenceManagerFactories.castException("Identifiable", id).Throw();
        }
    }
}
