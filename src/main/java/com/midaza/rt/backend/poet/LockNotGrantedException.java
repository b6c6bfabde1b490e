/*
 * Unlike the other exceptions here it derives from LibraryRuntimeException, so methods need not
 * declare it.
 */
package com.midaza.rt.backend.poet;

import com.midaza.rt.db.NativeErrorInfo;

public class LockNotGrantedException extends LibraryRuntimeException
{
    public LockNotGrantedException(String msg, int errNo, NativeErrorInfo nativeErrInfo)
    {
        super(msg, errNo, nativeErrInfo);
    }
}
