package com.midaza.odmg;

/**
 * Thrown when an operation needs a persistent object and gets a transient or non-persistence-capable one.
 */
public class ObjectNotPersistentException extends org.odmg.ObjectNotPersistentException {

    private Object failedObject;

    public ObjectNotPersistentException(String msg, Object failedObject) {
        super(msg);
        this.failedObject = failedObject;
    }

    public Object getFailedObject() {
        return failedObject;
    }
}
