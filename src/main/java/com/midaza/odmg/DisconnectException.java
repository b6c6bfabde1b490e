package com.midaza.odmg;

/**
 * Thrown when an operation needs the database session while it is not connected.
 */
public class DisconnectException extends POETRuntimeException {

    public DisconnectException(String msg) {
        super(msg);
    }

    public DisconnectException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DisconnectException(String msg, Throwable cause, NativeErrorInfo nativeErrorInfo) {
        super(msg, cause, nativeErrorInfo);
    }
}
