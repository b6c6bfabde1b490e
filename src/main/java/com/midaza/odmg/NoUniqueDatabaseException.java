package com.midaza.odmg;

/**
 * Thrown by Database.current() when more than one database is open.
 */
public class NoUniqueDatabaseException extends POETRuntimeException {

    public NoUniqueDatabaseException() {
        super("more than one database is open");
    }
}
