package com.midaza.odmg;

/**
 * Thrown when an optimistic transaction finds that objects it read were changed by others.
 */
public class POETOptimisticVerificationException extends POETRuntimeException {

    public POETOptimisticVerificationException(String msg) {
        super(msg);
    }

    public POETOptimisticVerificationException(String msg, NativeErrorInfo nativeErrorInfo) {
        super(msg, null, nativeErrorInfo);
    }
}
