package com.midaza.odmg;

/**
 * Thrown when the calling thread has more than one object manager of a database.
 */
public class NoUniqueObjectManagerException extends POETRuntimeException {

    public NoUniqueObjectManagerException() {
        super("more than one object manager is bound to this thread");
    }
}
