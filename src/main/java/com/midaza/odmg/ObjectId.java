package com.midaza.odmg;

import com.midaza.jdo.ObjectIds;

import java.io.Serializable;

/**
 * The identity of a persistent object, around the runtime's object id.
 */
public final class ObjectId implements Serializable {

    private final Object id;

    private ObjectId(Object id) {
        this.id = id;
    }

    /**
     * Wraps an object id of the runtime; null gives an id for which isNull is true.
     */
    public static ObjectId _pt_fromId(Object id) {
        return new ObjectId(id);
    }

    public Object _pt_getInternalId() {
        return id;
    }

    /**
     * The logical number of the object; 0 for no object.
     */
    public long toLong() {
        return ObjectIds.toLong(id);
    }

    public boolean isNull() {
        return toLong() == 0;
    }

    public boolean equals(Object other) {
        return other instanceof ObjectId && ((ObjectId) other).toLong() == toLong();
    }

    public int hashCode() {
        return ObjectIds.persistentHashCode(id);
    }

    public String toString() {
        return ObjectIds.toString(id);
    }
}
