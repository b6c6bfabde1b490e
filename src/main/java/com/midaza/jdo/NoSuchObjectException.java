package com.midaza.jdo;

import javax.jdo.JDOObjectNotFoundException;

/**
 * Standard exception which indicates NO_SUCH_OBJECT.
 *
 * @keep-all
 */
public class NoSuchObjectException
    extends JDOObjectNotFoundException
{
    /**
     * Null unless the three-argument constructor is used.
     */
    private NativeErrorInfo nativeErrorInfo;

    /**
     * Constructs an instance of NoSuchObjectException with the
     * specified detail message.
     * @param msg the detail message.
     */
    public NoSuchObjectException(String msg, Throwable[] nested) {
        // Nested causes are passed as an array here, unlike the single Throwable taken by
        // NoAccessException.
        super(msg, nested);
    }


    public NoSuchObjectException(String msg)
    {
        super(msg);
    }

    public NoSuchObjectException(String msg, Throwable[] nested, NativeErrorInfo nativeErrorInfo) {
        super(msg, nested);
        this.nativeErrorInfo = nativeErrorInfo;
    }

    public NativeErrorInfo getNativeErrorInfo() {
        return nativeErrorInfo;
    }
}
