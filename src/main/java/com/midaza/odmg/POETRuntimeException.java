package com.midaza.odmg;

import org.odmg.ODMGRuntimeException;

/**
 * An unchecked error of the database, with an optional cause and the engine's error chain.
 */
public class POETRuntimeException extends ODMGRuntimeException {

    /**
     * Null unless the three-argument constructor is used.
     */
    private NativeErrorInfo nativeErrorInfo;

    public POETRuntimeException(String msg) {
        super(msg);
    }

    /**
     * ODMGRuntimeException takes no cause, so it is set here; a null cause leaves none.
     */
    public POETRuntimeException(String msg, Throwable cause) {
        super(msg);
        initCause(cause);
    }

    public POETRuntimeException(String msg, Throwable cause, NativeErrorInfo nativeErrorInfo) {
        this(msg, cause);
        this.nativeErrorInfo = nativeErrorInfo;
    }

    public NativeErrorInfo getNativeErrorInfo() {
        return nativeErrorInfo;
    }
}
