/*
 * Forwards each Job to the connection that the ConnectionManager returns for the Job's receiver
 * ID.
 */
package com.midaza.rt.net.binary;

import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.NoDeliveryException;

/**
 * Routes messages to a target connection.
 */

public class Router implements MessageSink {
    private final ConnectionManager connectionMgr;

    public Router(ConnectionManager connectionMgr) {
        this.connectionMgr = connectionMgr;
    }

    public void push(Message message) throws NoDeliveryException {
        int  receiverID = ((com.midaza.rt.net.binary.Job) message).getReceiverID();
        Connection ctCnx = connectionMgr.getConnection(receiverID);
        // A missing connection becomes NoDeliveryException; otherwise the connection's own push
        // handles delivery, and anything it throws propagates.
        if(ctCnx == null)
            throw new NoDeliveryException(message, "no suitable connection");
        ctCnx.push(message);
    }
}
