/*
 * Base for a socket-backed connection that both accepts and produces messages; subclasses read and
 * write the raw socket streams and build Jobs. close shuts the socket, marks the connection
 * inactive and tells registered ConnectionListeners that it terminated. connect picks the
 * transport named as preferred in the "transports" section, loads that transport's own
 * configuration section and has its client factory create the connection.
 */
package com.midaza.rt.net.binary;

import com.midaza.rt.net.binary.transport.Transport;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.event.Broadcaster;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.MessageSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Properties;

/**
 * Description of a connection.
 */
public abstract class Connection
implements MessageSink, MessageSource, ConnectionEventSupport {

	/**
	 * Resolved once so that dispatch can invoke connectionTerminated on each listener.
	 */
	private static Method _terminated_ = Broadcaster.locate(ConnectionListener.class, "connectionTerminated");

	private final int ID;
	protected final Socket socket;
	protected InputStream in;
	protected OutputStream out;    
	private boolean active = true;
	private Broadcaster broadcaster = Broadcaster.create();


	/**
	 * connects the client with the MPLX service as defined in the context.
	 *
	 * @param context the context holding the configuration data.
	 * @return a connection.
	 * @exception ContextException if an error occured, accessing the configuration data.
	 * @exception IOException if an error occured during connection establishment.
	 */
	public static Connection connect(Context context) 
	throws ContextException, IOException {
		// If no preferred key is set, transport is "ppjc" and its settings come from section
		// {"transports", "ppjc"}.
		String transport = context.get(new String[] {ConnectionManager.SECTION_TRANSPORTS}, ConnectionManager.KEY_PREFERRED, ConnectionManager.DEFAULT_TRANSPORT);
		Properties props = context.getSection(new String[] {ConnectionManager.SECTION_TRANSPORTS, transport});
		// An empty section means the transport is not configured, so no factory is created.
		if (props.isEmpty()) {
			throw new IOException("transport '" + transport + "' not available");
		} else {
			return Transport.create(transport).createClient(props).create();
		}
	}


	public Connection(int ID, Socket socket)
	throws IOException {
		this.socket = socket;
		this.ID = ID;
		// The raw socket streams are used unbuffered; the fields stay non-final so subclasses can
		// wrap them.
		out = socket.getOutputStream();
		in  = socket.getInputStream();
	}




	// interface ConnectionEventSupport ---------------------------------

	public void addConnectionListener(ConnectionListener listener) {
		broadcaster.addListener(listener);
	}


	public void removeConnectionListener(ConnectionListener listener) {
		broadcaster.removeListener(listener);
	}


	/**
	 * Implemented by subclasses to build a Job addressed to receiverID for commandID.
	 */
	abstract public Job createJob(int receiverID, int commandID);

	public int getID() {
		return ID;
	}


	public boolean isOpen() {
		return active;
	}


	/**
	 * Errors while closing the socket are ignored so the state change and notification still
	 * happen. ConnectionManager's listener removes the connection from its table by ID when it
	 * receives this event.
	 */
	public void close() {
		try {
			socket.close();
		} catch (IOException exignore) {}

		active = false;
		broadcaster.dispatch(_terminated_, new ConnectionEvent(this, this, ConnectionEvent.TERMINATED));
	}


}
