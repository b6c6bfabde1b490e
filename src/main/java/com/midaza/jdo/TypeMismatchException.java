package com.midaza.jdo;

import javax.jdo.JDOUserException;

/**
 * This exception is thrown if the query results collection could not
 * be mapped to a java object.
 *
 * @keep-all
 */
public class TypeMismatchException
    extends JDOUserException
{
    /**
     * Null unless the three-argument constructor is used.
     */
    private NativeErrorInfo nativeErrorInfo;

    public TypeMismatchException(String msg, Throwable nested)
    {
        super(msg, nested);
    }


    public TypeMismatchException(String msg)
    {
        super(msg);
    }

    public TypeMismatchException(String msg, Throwable nested, NativeErrorInfo nativeErrorInfo)
    {
        super(msg, nested);
        this.nativeErrorInfo = nativeErrorInfo;
    }

    public NativeErrorInfo getNativeErrorInfo() {
        return nativeErrorInfo;
    }
}
