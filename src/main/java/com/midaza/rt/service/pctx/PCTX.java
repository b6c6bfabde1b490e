/*
 * Serves a Context through a TcpTerminalServer. createTerminal gives each connection its own
 * ContextTerminal, which registers GET, SET, LIST and SHUTDOWN commands that read, write or list
 * entries of the one exposed Context. All terminals share that context and lock on it for every
 * access. The verbosity read at construction controls logging: 1 or more logs per-connection
 * messages, and 2 or more also enables tracing and announces the exposed URL.
 */
package com.midaza.rt.service.pctx;

import com.midaza.rt.net.ascii.ASCIICommand;
import com.midaza.rt.net.ascii.DefaultTerminal;
import com.midaza.rt.net.ascii.TcpTerminalServer;
import com.midaza.rt.net.ascii.Terminal;
import com.midaza.rt.util.audit.AuditEventBroadcaster;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.context.ContextUtilities;
import com.midaza.rt.util.context.pctx.RemoteContextConstants;

import java.io.IOException;
import java.net.InetAddress;

final class PCTX
	extends TcpTerminalServer
	implements RemoteContextConstants
{
	public final static String KEY_VERBOSE_MODE = "verboseMode";

	private Context exposedContext;
	private AuditEventBroadcaster auditing;
	private int verboseMode;

	PCTX(Context exposedContext, AuditEventBroadcaster auditing)
		throws IOException, ContextException
	{
		// Port 6005 and the services/pctx configuration section are handed to TcpTerminalServer.
		// Service.start reports whatever port getPort later returns.
		super(6005, Context.get().getSection(Service.PATH_PCTX));
		this.auditing = auditing;
		this.exposedContext = exposedContext;
		// Lookup order is verboseMode under services/pctx, then verboseMode at the top level, then
		// 0.
		this.verboseMode = Context.get().getInteger(Service.PATH_PCTX, KEY_VERBOSE_MODE, Context.get().getInteger(null, KEY_VERBOSE_MODE, 0));
		if (verboseMode >= 2)
			auditing.raiseInfo("exposing " + exposedContext.getURL());
	}

	/**
	 * Handles an IO exception raised during processing of requests.
	 */
	protected void handle(IOException ioe)
	{
		auditing.raiseWarning("Failure handling request: " + ioe.getMessage());
	}

	/**
	 * Called once per accepted connection; connID and the client address only label log lines and
	 * decide whether the client is local.
	 */
	protected Terminal createTerminal(int connID, InetAddress client)
	{
		return new ContextTerminal(connID, client);
	}

	private final class ContextTerminal
		extends DefaultTerminal
	{
		private final String client;
		private final boolean local;

		ContextTerminal(int connID, InetAddress client)
		{
			// The log prefix is the address text followed by the connection number, for example
			// "...[3]" for connection 3.
			this.client = client + "[" + connID + "]";
			// Captured once, so SHUTDOWN only has to test this flag.
			this.local = client.isLoopbackAddress();
			log("opened");
			register("GET", new ASCIICommand()
			{
				public String handle(String request)
				{
					return handleGet(request);
				}
			});

			register("SET", new ASCIICommand()
			{
				public String handle(String request)
				{
					return handleSet(request);
				}
			});

			register("LIST", new ASCIICommand()
			{
				public String handle(String request)
				{
					return handleList(request);
				}
			});

			register("SHUTDOWN", new ASCIICommand()
			{
				public String handle(String request)
				{
					// Only a client on this host may end the server.
					if (!local)
						return error("SHUTDOWN only from this host");
					// Ends the whole JVM, not just this server or this connection.
					System.exit(0);
					/* NOTREACHED */
					return null;
				}
			});
		}

		protected boolean trace()
		{
			return (verboseMode >= 2);
		}

		protected void log(String msg)
		{
			if (verboseMode >= 1)
				auditing.raiseInfo(client + " " + msg);
		}

		/**
		 * Partitions the whole path with argument 0 and replies with the section's toString. A
		 * ContextException becomes an error reply.
		 */
		String handleList(String path)
		{
			try
			{
				String[] section = ContextUtilities.partition(path, 0);
				synchronized (exposedContext)
				{
					return exposedContext.getSection(section).toString();
				}
			}
			catch (ContextException ce)
			{
				return error(ce.toString());
			}
		}

		String handleGet(String key)
		{
			try
			{
				// dot holds the index of the last backslash, which splits the section path from
				// the key. For a\b\c the section comes from partition(key, 1) and the key becomes
				// c. With no backslash, section stays null and the whole text is the key.
				int dot = key.lastIndexOf('\\');
				String[] section = null;
				if (dot >= 0)
				{
					section = ContextUtilities.partition(key, 1);
					key = key.substring(dot + 1);
				}

				synchronized (exposedContext)
				{
					// The string "NULL" is passed as the default argument.
					return (exposedContext.get(section, key, "NULL"));
				}
			}
			catch (ContextException ce)
			{
				return error(ce.toString());
			}
		}

		String handleSet(String request)
		{
			try
			{
				// The value is everything after the last blank, so it cannot contain blanks, while
				// the key may. The request must contain a blank. For example, "a\b\c 42" sets key
				// c to "42" in the section that partition(key, 1) builds from a\b\c.
				int lastBlank = request.lastIndexOf(' ');
				String key = request.substring(0, lastBlank);
				String value = request.substring(lastBlank+1);

				int dot = key.lastIndexOf('\\');
				String[] section = null;								 
				if (dot >= 0)
				{
					section = ContextUtilities.partition(key, 1);
					key = key.substring(dot+1);
				}

				synchronized (exposedContext)
				{
					exposedContext.set(section, key, value);
				}

				return ("OK");
			}
			catch (ContextException ce)
			{
				return error(ce.toString());
			}
		}
	}
}
