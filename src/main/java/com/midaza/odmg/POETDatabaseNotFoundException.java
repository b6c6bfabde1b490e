package com.midaza.odmg;

/**
 * Thrown when a database to open or administer does not exist; carries the engine's error chain.
 */
public class POETDatabaseNotFoundException extends org.odmg.DatabaseNotFoundException {

    private NativeErrorInfo nativeErrorInfo;

    public POETDatabaseNotFoundException(String msg, NativeErrorInfo nativeErrorInfo) {
        super(msg);
        this.nativeErrorInfo = nativeErrorInfo;
    }

    public NativeErrorInfo getNativeErrorInfo() {
        return nativeErrorInfo;
    }
}
