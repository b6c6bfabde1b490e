/*
 * Holds a reconnect phase code together with the exception that caused the disconnect and the
 * exception from a failed reconnect attempt. It does not extend EventObject, so it has no source.
 */
package com.midaza.jdo.event;

public class ReconnectEvent
{
    private Exception          failureException;
    private Exception          disconnectException;
    private int                eventType;

    /**
     * getType returns the code exactly as given to the constructor; nothing limits it to these
     * three values.
     */
    public static final int    PRE_RECONNECT         = 1;
    public static final int    RECONNECT_SUCCEEDED   = 2;
    public static final int    RECONNECT_FAILED      = 3;
    
    public ReconnectEvent(int eventType, Exception disconnectException, Exception failureException)
    {
        this.eventType = eventType;
        this.disconnectException = disconnectException;
        this.failureException = failureException;
    }
    
    public int getType()
    {
        return eventType;
    }
    
    public Exception getFailureException()
    {
        return failureException;
    }
    
    public Exception getDisconnectException()
    {
        return disconnectException;
    }
};
