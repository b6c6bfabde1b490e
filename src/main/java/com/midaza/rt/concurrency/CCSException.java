package com.midaza.rt.concurrency;

import com.midaza.rt.util.misc.ExceptionUtilities;

/**
 * Thrown by the concurrency control service to signal generic exceptional 
 * behaviour.
 * 
 *
 */
public class CCSException extends Exception
{
    /**
     * Optional cause; stays null when the message-only constructor is used.
     */
    Exception subException = null;

    /**
     * Constructs an exception with the specified detail message.
     * @param message compiles detailed information about this exception
     */ 
    public CCSException(String message)
    {
        super(message);
    }

    /**
     * Constructs an exception with the specified detail message and reason.
     * @param message compiles detailed information about this exception
     * @param reason detailed information about the exceptional event
     */ 
    public CCSException(String message, Exception reason)
    {
        super(message);
        subException = reason;
    }

    /**
     * Returns the exception as the reason of the <tt>CCSException</tt>.
     * @return <tt>null</tt> if the reason of the <tt>CCSException</tt> is
     *         not specified.
     * @see #CCSException(String message, Exception reason)
     */
    public Exception getReason()
    {
        return subException;
    }

    /**
     * Returns the detailed message of the <tt>CCSException</tt>.
     * @return the message
     */
    public String getMessage()
    {
        // Throwable.toString calls getLocalizedMessage, which calls getMessage, so stack traces
        // and toString also show this extended text with the reason folded in.
        return ExceptionUtilities.
                getExtendedMessage(super.getMessage(), getReason(), true);
    }
}
