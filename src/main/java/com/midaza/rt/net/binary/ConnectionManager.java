package com.midaza.rt.net.binary;

import com.midaza.rt.net.binary.transport.ConnectionFactory;
import com.midaza.rt.net.binary.transport.Transport;
import com.midaza.rt.util.container.MapOfIntToObject;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.event.Broadcaster;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Server component of a MPLX service.
 * For each supported transport type in the given context, it
 * creates a server and listens to incoming connections.
 * Whenever a connection is opened, connection manager dispatches an ConnectionEvent
 * to its listeners.
 */

public final class ConnectionManager
    implements ConnectionEventSupport  {
    
    public final static String KEY_PREFERRED = "preferred";
    public final static String SECTION_TRANSPORTS = "transports";
    public final static String DEFAULT_TRANSPORT = "ppjc";
    
    private static Method _opened_     = Broadcaster.locate(ConnectionListener.class, "connectionOpened");
    private static Method _terminated_ = Broadcaster.locate(ConnectionListener.class, "connectionTerminated");
    private static Method _failed_     = Broadcaster.locate(ConnectionListener.class, "connectionFailed");
    
    private final Broadcaster broadcaster = Broadcaster.create();
    private final MapOfIntToObject connections = new MapOfIntToObject();
    private final Map connectionFactories = new HashMap();

    /**
     * Attached to every accepted connection. The connection leaves the map before TERMINATED is
     * forwarded, so listeners no longer find it through getConnection.
     */
    private ConnectionListener terminationHandler = new ConnectionListener() {
        
      public void connectionOpened(ConnectionEvent ev) {}

        public void connectionFailed(ConnectionEvent ev) {
            broadcaster.dispatch(_failed_, ev);
        }

        public void connectionTerminated(ConnectionEvent ev) {
	    synchronized(connections) {
		connections.remove(ev.getConnection().getID());
	    }

            broadcaster.dispatch(_terminated_, ev);
	}
    };
    
    
    /**
     * constructs a connection manager.
     *
     * @param transports the transport protocols to listen to for incoming
     *                   connections (may be null in case of "ppjc")
     * @param ctx the context that holds the configuration data of each transport.
     * @exception IOException if an error occured while trying to get access to a service instance.
     */
    public ConnectionManager(String[] transports, Context ctx)
        throws IOException, ContextException {
	// Null means listening on the default transport only.
	if (transports == null)
	    transports = new String[] { DEFAULT_TRANSPORT };

	for (int i = 0; i < transports.length; i++) {
	    final String key = transports[i];
	    // Each transport's settings are read from the section named by the transport key. A
	    // failure here aborts the constructor, while threads started for earlier transports keep
	    // running.
	    final ConnectionFactory connectionFactory = Transport.create(key).createServer(ctx.getSection(new String[] { key }));
	    synchronized(connectionFactories) {
		connectionFactories.put(key, connectionFactory);
	    }
	    // One accept thread per transport. The first IOException reports a failure event, with a
	    // null connection and type 0, and ends that thread for good.
	    new Thread(new Runnable() {
		    public void run() {
			for (;;) {
			    try  {
				Connection connection = connectionFactory.create();
				// The termination handler is attached before the connection is registered or
				// announced.
				connection.addConnectionListener(terminationHandler);

				synchronized(connections) {
				    connections.put(connection.getID(), connection);
				}
				// Inside the Runnable, the manager is named explicitly so that it becomes the
				// event source.
				broadcaster.dispatch(_opened_, new ConnectionEvent(ConnectionManager.this, connection, ConnectionEvent.OPENED));
			    } catch (IOException ex)  {
				broadcaster.dispatch(_failed_, new ConnectionEvent(ConnectionManager.this, null, 0));
				break;
			    }
			}
		    }
		}, (toString() + " for " + key)).start();
	}
    }


    /**
     * exports the listening ports as configuration data to the given Context.
     *
     * @param ctx the context to be used.
     */
    public void publish(Context ctx)
	throws ContextException {
	// Writes each factory's properties under transports.<key>, which is where Connection.connect
	// looks them up.
	Iterator it = connectionFactories.entrySet().iterator();
	String[] section = new String[] { SECTION_TRANSPORTS, null };
	
	while(it.hasNext()) {
	    Map.Entry entry = (Map.Entry) it.next();
	    ConnectionFactory factory = (ConnectionFactory) entry.getValue();
	    section[1] = entry.getKey().toString();

	    Properties props = factory.getProperties();
	    Enumeration e = props.keys();
	    
	    while(e.hasMoreElements()) {
		String key = e.nextElement().toString();
		ctx.set(section, key, props.getProperty(key));
	    }	    
	}	
    }


    // interface ConnectionEventSupport ---------------------------------

    public void addConnectionListener(ConnectionListener listener) {
	broadcaster.addListener(listener);
    }


    public void removeConnectionListener(ConnectionListener listener) {
	broadcaster.removeListener(listener);
    }



    /**
     * Returns null when no open connection has this ID.
     */
    public Connection getConnection(int ID) {
	synchronized(connections) {
	    return (Connection) connections.get(ID);
	}
    }


    public String toString() {
	return "MPLX service connection manager";
    }
    
}
