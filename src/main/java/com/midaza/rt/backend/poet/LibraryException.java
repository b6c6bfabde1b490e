/*
 * Checked exception carrying an error number and optional native error info; when given only a
 * message, it parses the number from the message's last parenthesized text.
 */
package com.midaza.rt.backend.poet;

import com.midaza.rt.db.NativeErrorInfo;

public class LibraryException extends Exception {

	private int errNo;
	private NativeErrorInfo nativeErrorInfo;

	public LibraryException(String message) {
		this(message, parseErrorNumber(message), null);
	}

	public LibraryException(String message, int errNo, NativeErrorInfo nativeErrorInfo) {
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

	/**
	 * Example: "open failed (-2)" yields -2, while a message without parentheses, or with
	 * non-numeric text inside them, yields -1.
	 */
	static int parseErrorNumber(String message) {
		int i = message.lastIndexOf('(');
		int j = message.lastIndexOf(')');
		if (i != -1 && j != -1) {
			try {
				return new Integer(message.substring(i + 1, j)).intValue();
			} catch (NumberFormatException e) {
			}
		}
		return -1;
	}

}
