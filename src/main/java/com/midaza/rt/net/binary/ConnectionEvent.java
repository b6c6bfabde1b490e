package com.midaza.rt.net.binary;

import java.util.EventObject;

/**
 * A connection event.
 */
public class ConnectionEvent
    extends EventObject {
    
    /**
     * The connection manager also raises failure events with type 0, which matches neither
     * constant.
     */
    public static final int OPENED = 1;
    public static final int TERMINATED = 2;
    
    private final int eventType;
    private final Connection connection;
    
    
    /**
     * @param source the source of the event.
     * @param connection the connection the event is about.
     * @param eventType the type of the event.
     */
    public ConnectionEvent(Object source, Connection connection, int eventType) {
        super(source);
        this.connection = connection;
        this.eventType = eventType;
    }
    
    
    /**
     * @return the event type.
     */
    public int getEventType() {
        return eventType;
    }
    
    
    /**
     * @return the connection this event is about.
     */
    public Connection getConnection() {
        return connection;
    }


    public String toString() {
	// The connection may be null, as in failure events. Unknown types add no suffix, so such an
	// event prints "".
	String s = (connection == null) ? "" : connection.toString();
	
	switch(eventType) {
	case OPENED:
	    s += " opened";
	  break;
	  
	case TERMINATED:
	    s += " terminated";
	  break;
	  
	}
	
	return s;
    }
}
