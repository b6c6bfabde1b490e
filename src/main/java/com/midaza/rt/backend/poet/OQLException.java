/*
 * A distinct LibraryException type whose constructor forwards message, error number and native
 * details unchanged.
 */
package com.midaza.rt.backend.poet;

import com.midaza.rt.db.NativeErrorInfo;

public class OQLException extends LibraryException
{
    public OQLException(String msg, int errNo, NativeErrorInfo nativeErrInfo)
    {
        super(msg, errNo, nativeErrInfo);
    }
}
