package com.midaza.jdo;

import javax.jdo.JDOUserException;

/**
 * Basic exception class to indicate all possible errors that can indicate
 * problems with queries.
 *
 * @keep-all
 */
public class QueryException
    extends JDOUserException
{
    /**
     * Set only by the NativeErrorInfo constructor, which carries no nested cause.
     */
    private NativeErrorInfo nativeErrorInfo;

    public QueryException(String msg)
    {
        super(msg);
    }


    public QueryException(String msg, Throwable nested)
    {
        super(msg, nested);
    }

    public QueryException(String msg, NativeErrorInfo nativeErrorInfo)
    {
        super(msg);
        this.nativeErrorInfo = nativeErrorInfo;
    }

    public NativeErrorInfo getNativeErrorInfo() {
        return nativeErrorInfo;
    }
}
