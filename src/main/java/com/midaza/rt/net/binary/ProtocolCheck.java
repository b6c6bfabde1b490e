/*
 * Acts as a filter in front of a handler: only jobs whose protocol ID equals the configured one
 * are passed on, and all others are rejected with NoDeliveryException before the handler sees
 * them.
 */
package com.midaza.rt.net.binary;

import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.NoDeliveryException;

/**
 * Passes the job on to the protocol handler if the job's protocol ID matches.
 */
public class ProtocolCheck 
    implements MessageSink {
    
    private final int protocolID;
    private final MessageSink protocolHandler;
    
    
    public ProtocolCheck(int protocolID, MessageSink handler) {
        this.protocolID = protocolID;
        this.protocolHandler = handler;
    }
    
    
    public final void push(Message job)
        throws NoDeliveryException {
        // The cast requires a Job. The exception text names the configured protocol ID, not the
        // job's.
        if (((Job) job).getProtocolID() != protocolID) {
            throw new NoDeliveryException(job, "invalid protocol ID " + protocolID);
        }
        protocolHandler.push(job);
    }
}
