/*
 * Signals that database access was denied, as a JDODataStoreException that can also carry the
 * chain of native database error entries.
 */
package com.midaza.jdo;

import javax.jdo.JDODataStoreException;

/**
 * This exception is thrown if a database access is denied.
 *
 * @keep-all
 */
public class NoAccessException
    extends JDODataStoreException
{
    /**
     * Stays null unless the three-argument constructor supplied it, and getNativeErrorInfo returns
     * it as is.
     */
    private NativeErrorInfo nativeErrorInfo;

    public NoAccessException(String msg, Throwable nested) {
        super(msg, nested);
    }


    public NoAccessException(String msg)
    {
        super(msg);
    }

    public NoAccessException(String msg, Throwable nested, NativeErrorInfo nativeErrorInfo) {
        super(msg, nested);
        this.nativeErrorInfo = nativeErrorInfo;
    }

    public NativeErrorInfo getNativeErrorInfo() {
        return nativeErrorInfo;
    }
}
