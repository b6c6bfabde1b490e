package com.midaza.rt.net.binary;

import java.util.EventListener;

/**
 * A listener to Connections
 */
public interface ConnectionListener
    extends EventListener {
    
    /**
     * called when a connection opened
     * @param ev the event, details the connection.
     */
    public void connectionOpened(ConnectionEvent ev);


    /**
     * called when a connection terminated
     * @param ev the event, details the connection.
     */
    public void connectionTerminated(ConnectionEvent ev);

    /**
     * called when there was an exception creating a connection
     * @param ev the event, details the connection.
     */
    public void connectionFailed(ConnectionEvent ev);
    
}
