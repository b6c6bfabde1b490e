package com.midaza.odmg;

/**
 * Thrown when the engine refuses a query; carries the engine's error chain.
 */
public class POETQueryException extends org.odmg.QueryException {

    private NativeErrorInfo nativeErrorInfo;

    public POETQueryException(String msg, NativeErrorInfo nativeErrorInfo) {
        super(msg);
        this.nativeErrorInfo = nativeErrorInfo;
    }

    public NativeErrorInfo getNativeErrorInfo() {
        return nativeErrorInfo;
    }
}
