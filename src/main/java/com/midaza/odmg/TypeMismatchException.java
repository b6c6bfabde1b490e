package com.midaza.odmg;

/**
 * Unchecked, so callers need not declare it. Every constructor only forwards its arguments to
 * POETRuntimeException.
 */
public class TypeMismatchException extends com.midaza.odmg.POETRuntimeException
{

    /**
     * Constructs an instance of <code>TypeMismatchException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public TypeMismatchException(String msg) {
        super(msg);
    }	
	
	/**
	  * Construct an exception with a message and a cause.
	  */
	public TypeMismatchException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	  * Construct an exception with a message, a cause and native error information.
	  */
	public TypeMismatchException(String message, Throwable cause, NativeErrorInfo errorInfo) {
		super(message, cause, errorInfo);
	}
}
