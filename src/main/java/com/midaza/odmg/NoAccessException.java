/*
 * An unchecked error for an access the database denies, with an optional cause and, through the
 * three-argument constructor, the engine's error chain.
 */
package com.midaza.odmg;

/**
 * Thrown when the database denies an access.
 */
public class NoAccessException extends POETRuntimeException {

    public NoAccessException(String msg) {
        super(msg);
    }

    public NoAccessException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public NoAccessException(String msg, Throwable cause, NativeErrorInfo nativeErrorInfo) {
        super(msg, cause, nativeErrorInfo);
    }
}
