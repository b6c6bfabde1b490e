package com.midaza.odmg;

/**
 * A condition the database reports without failing the operation.
 */
public class ODMGWarning extends POETRuntimeException {

    public ODMGWarning(String msg) {
        super(msg);
    }

    public ODMGWarning(String msg, NativeErrorInfo nativeErrorInfo) {
        super(msg, null, nativeErrorInfo);
    }
}
