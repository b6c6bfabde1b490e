/*
 * Maps backend library exceptions and native error numbers to the exception wrappers of a
 * BindingSupport. The overloads funnel into two cores: one for checked LibraryException, which
 * tests the exception type before the error number, and one for runtime errors, which switches on
 * the number. When no native error info is present, one is built from the error number alone.
 * convertAll picks a core by the runtime type of any Throwable.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.DatabaseNotFoundException;
import com.midaza.rt.backend.poet.LibraryException;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.LockNotGrantedException;
import com.midaza.rt.backend.poet.OQLException;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.NativeErrorInfo;
import com.bralevo.core.common.ExceptionWrapper;

import java.util.ArrayList;

/**
 * Helper for converting db specific exceptions into JDO exceptions.
 *
 */
public final class ExceptionConverter
{
    public static ExceptionWrapper convert(LibraryException e,
                                           BindingSupport bindingSupport)
    {
        // The error number drives the switch below and seeds the fallback NativeErrorInfo when the
        // exception carries none.
        int errorNumber = e.getErrorNumber();
        NativeErrorInfo nativeErrorInfo = e.getNativeErrorInfo();
        if (nativeErrorInfo == null) nativeErrorInfo = new NativeErrorInfo(errorNumber, null, null, null);
        // Type checks come first, so a DatabaseNotFoundException or OQLException keeps its
        // specific mapping whatever its error number is.
        if (e instanceof DatabaseNotFoundException) {
            return bindingSupport.databaseNotFound(e.getMessage(), nativeErrorInfo);
        } else if (e instanceof OQLException) {
            return bindingSupport.queryException(e.getMessage(), nativeErrorInfo);    
        }
        // Among checked errors, only -2000 gets its own mapping; any other number falls through to
        // a generic poetException that keeps the original exception.
        switch (errorNumber) {
        case -2000: // operation cancelled
            return bindingSupport.operationCancel(e.getMessage());
        }
        return bindingSupport.poetException(e.getMessage(), e, nativeErrorInfo);
    }

    public static ExceptionWrapper convert(LibraryRuntimeException e, BindingSupport bindingSupport)
    {
        // An empty prefix means the resulting message is just the exception's own, and no
        // persistence manager is passed on.
        return convert ("", e, bindingSupport);
    }

    public static ExceptionWrapper convert(String message, LibraryRuntimeException e, BindingSupport bindingSupport)
    {
        // pm stays null here, so pm-taking wrappers such as disconnected or lockNotGranted receive
        // null.
        return convert(message, e, null, bindingSupport);
    }
		
    public static ExceptionWrapper convert(String message, LibraryRuntimeException e, LocalPersistenceManager pm)
    {
        return convert(message, e, pm, pm.bindingSupport());
    }

    public static ExceptionWrapper convert(LibraryRuntimeException e, LocalPersistenceManager pm)
    {
        return convert ("", e, pm, pm.bindingSupport());
    }

	public static ExceptionWrapper convert(String message, LibraryRuntimeException e, LocalPersistenceManager pm, BindingSupport bindingSupport)
	{
	    // The prefix is joined with no separator: "commit: " and "timeout" give "commit: timeout".
	    message += e.getMessage();
		// A LockNotGrantedException is mapped by type before any number check, and its native info
		// is passed as it is, without the fallback applied below.
		if (e instanceof LockNotGrantedException) {
			return bindingSupport.lockNotGranted(pm, message, e.getNativeErrorInfo());
		}
		else {
            return convert(message, e.getErrorNumber(), e, e.getNativeErrorInfo(), bindingSupport, pm);
        }
	}
    public static ExceptionWrapper convert(String message, int errorNumber, LibraryRuntimeException e, NativeErrorInfo nativeErrorInfo, BindingSupport bindingSupport, LocalPersistenceManager pm)
    {
        if (nativeErrorInfo == null) nativeErrorInfo = new NativeErrorInfo(errorNumber, null, null, null);
        // Numbers not listed here, including positive ones, end in the generic runtime wrapper.
        switch (errorNumber) {
        case -2506:     // connection disconnected
            return bindingSupport.disconnected(pm, message, e, nativeErrorInfo);
        case -2032:     // no access
            return bindingSupport.noAccess(message, e, nativeErrorInfo);
        case -2045:     // lock not granted
            return bindingSupport.lockNotGranted(pm, message, nativeErrorInfo);
        case -2000: // operation cancelled
            return bindingSupport.operationCancel(message);
        case -2037: // type mismatch
            return bindingSupport.typeMismatch(message, e, nativeErrorInfo);
        case -2028: // duplicate key
            return bindingSupport.duplicateKey(pm, message, null, null, e, nativeErrorInfo);
        case -2017: // no such object
            return bindingSupport.noSuchObject(message, e, nativeErrorInfo);
        case -2043: // optimistic verification failed
            // e != null is false when the call comes from convert(NativeErrorInfo, pm), which
            // passes no exception.
            return bindingSupport.optimisticVerification(message, e != null, nativeErrorInfo, pm);
        }
        return bindingSupport.runtime(message, e, nativeErrorInfo);
    }
    
    public static ExceptionWrapper convert(NativeErrorInfo nativeErrorInfo, LocalPersistenceManager pm)
    {
        // The native info's status becomes the message and its error field the number, with no
        // exception object attached.
        return convert(nativeErrorInfo.getStatus(), nativeErrorInfo.getError(), null, nativeErrorInfo, pm.bindingSupport(), pm);
    }

    public static ExceptionWrapper convertOptimisticVerification(String message,
            ArrayList list, LocalPersistenceManager pm) 
    {
        // The list is handed through unchanged; no number mapping applies here.
        return pm.bindingSupport().optimisticVerification(message, list);
    }
    
    /**
     * @param e any exception
     * @return specialized jdo exception
     */
    static ExceptionWrapper convertAll(Throwable e, BindingSupport bindingSupport)
    {
        // Runtime library exceptions are tested first, then checked ones; anything else becomes a
        // runtime wrapper with its message and cause.
        if (e instanceof LibraryRuntimeException)
            return convert((LibraryRuntimeException) e, bindingSupport);
        else if (e instanceof LibraryException)
            return convert((LibraryException) e, bindingSupport);
        else {
            return bindingSupport.runtime(e.getMessage(), e);
        }
    }
}
