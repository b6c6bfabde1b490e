package com.midaza.odmg;

/**
 * Thrown when a write is refused because the database is write protected.
 */
public class DatabaseWriteProtectedException extends POETException {

    public DatabaseWriteProtectedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
