/*
 * Adds only a distinct LibraryException type; the constructor passes all three values up
 * unchanged.
 */
package com.midaza.rt.backend.poet;

import com.midaza.rt.db.NativeErrorInfo;

public class DatabaseNotFoundException extends LibraryException
{
    public DatabaseNotFoundException(String msg, int errNo, NativeErrorInfo nativeErrInfo)
    {
        super(msg, errNo, nativeErrInfo);
    }
}
