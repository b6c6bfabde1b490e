package com.midaza.odmg;

/**
 * Thrown when the engine does not grant a lock; carries the engine's error chain.
 */
public class POETLockNotGrantedException extends org.odmg.LockNotGrantedException {

    private NativeErrorInfo nativeErrorInfo;

    public POETLockNotGrantedException(String msg, NativeErrorInfo nativeErrorInfo) {
        super(msg);
        this.nativeErrorInfo = nativeErrorInfo;
    }

    public NativeErrorInfo getNativeErrorInfo() {
        return nativeErrorInfo;
    }
}
