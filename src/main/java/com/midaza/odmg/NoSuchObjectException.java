package com.midaza.odmg;

/**
 * Thrown when an object does not exist (any more) in the database.
 */
public class NoSuchObjectException extends POETRuntimeException {

    /**
     * Null unless the object id constructor is used.
     */
    private ObjectId objectId;

    /**
     * @param oid the id of the missing object
     * @param where text put in front of the message
     */
    public NoSuchObjectException(ObjectId oid, String where) {
        super(where + "Object " + oid + " does not exist");
        objectId = oid;
    }

    public NoSuchObjectException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public NoSuchObjectException(String msg, Throwable cause, NativeErrorInfo nativeErrorInfo) {
        super(msg, cause, nativeErrorInfo);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
