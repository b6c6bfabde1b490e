/*
 * Unchecked counterpart of LibraryException with the same fields and message rule; a message-only
 * instance takes its error number from LibraryException's parser, so a message without parentheses
 * gives -1.
 */
package com.midaza.rt.backend.poet;

import com.midaza.rt.db.NativeErrorInfo;

public class LibraryRuntimeException extends RuntimeException {

	private int errNo;
	private NativeErrorInfo nativeErrorInfo;

	public LibraryRuntimeException(String message) {
		this(message, LibraryException.parseErrorNumber(message), null);
	}

	public LibraryRuntimeException(String message, int errNo, NativeErrorInfo nativeErrorInfo) {
		super((nativeErrorInfo == null) ? message : message + " NativeError: " + nativeErrorInfo);
		this.errNo = errNo;
		this.nativeErrorInfo = nativeErrorInfo;
	}

	public int getErrorNumber() {
		return errNo;
	}

	public NativeErrorInfo getNativeErrorInfo() {
		return nativeErrorInfo;
	}

}
