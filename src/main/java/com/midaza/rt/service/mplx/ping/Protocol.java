/*
 * Describes the ping service as an mplx Protocol with ID 10 and version 0, and builds a ping
 * ProtocolHandler each time a handler is requested.
 */
package com.midaza.rt.service.mplx.ping;

import com.midaza.rt.net.binary.ConnectionManager;
import com.midaza.rt.net.binary.ping.PingConstants;
import com.midaza.rt.util.audit.AuditEventBroadcaster;
import com.midaza.rt.util.message.MessageSink;

public class Protocol
	extends PingConstants
	implements com.midaza.rt.service.mplx.Protocol
{
	public int getID()
	{
		return 10;
	}

	public int getVersion()
	{
		return 0;
	}

	/**
	 * The ConnectionManager is not used; only the outgoing sink and the audit broadcaster reach
	 * the new handler.
	 */
	public com.midaza.rt.service.mplx.ProtocolHandler createHandler(ConnectionManager connections, MessageSink outgoing, AuditEventBroadcaster audit)
	{
		return new ProtocolHandler(outgoing, audit);
	}

	public String toString()
	{
		return "PING service";
	}
}
