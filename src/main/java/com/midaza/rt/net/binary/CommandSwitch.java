/*
 * Routes each job to the sink stored at the index given by its command ID. An ID outside the array
 * becomes a NoDeliveryException.
 */
package com.midaza.rt.net.binary;

import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.NoDeliveryException;

/**
 * Distributes an incoming job to the command set the ID specifies.
 */
public class CommandSwitch
    implements MessageSink {
    
    private final MessageSink[] commands;
    
    
    public CommandSwitch(MessageSink[] commands) {
        this.commands = commands;
    }
    
    
    public final void push(Message job)
        throws NoDeliveryException {
        // getCommandID strips the response bit, so a response to command 5 goes to commands[5]; an
        // error response keeps -1 and is rejected.
        int commandID = ((Job) job).getCommandID();
        
        try {
            commands[commandID].push(job);
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            throw new NoDeliveryException(job, "invalid command ID " + commandID);
        }
    }
}
