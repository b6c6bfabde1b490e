package com.midaza.odmg;

import org.odmg.ODMGException;

/**
 * A checked error of the database, with an optional cause and the engine's error chain.
 */
public class POETException extends ODMGException {

    /**
     * Null unless the three-argument constructor is used.
     */
    private NativeErrorInfo nativeErrorInfo;

    public POETException(String msg) {
        super(msg);
    }

    /**
     * ODMGException takes no cause, so it is set here; a null cause leaves none.
     */
    public POETException(String msg, Throwable cause) {
        super(msg);
        initCause(cause);
    }

    public POETException(String msg, Throwable cause, NativeErrorInfo nativeErrorInfo) {
        this(msg, cause);
        this.nativeErrorInfo = nativeErrorInfo;
    }

    public NativeErrorInfo getNativeErrorInfo() {
        return nativeErrorInfo;
    }
}
