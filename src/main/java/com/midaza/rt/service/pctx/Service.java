/*
 * Starts the pctx server. start reads the context names listed under services/pctx and chains the
 * created contexts in order, falling back to the global Context when none are listed. It wraps the
 * result in a PCTX and runs it on a thread named after this service. Configuration or socket
 * failures are reported through auditing and leave isRunning false.
 */
package com.midaza.rt.service.pctx;

import com.midaza.rt.util.audit.AuditEventBroadcaster;
import com.midaza.rt.util.audit.AuditEventSupport;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

import java.io.IOException;

public final class Service
	implements com.midaza.rt.service.Service
{
	public final static String SECTION_PCTX = "pctx";
	public final static String[] PATH_PCTX = new String[]{"services", SECTION_PCTX};

	/**
	 * the key whose assigned values identify the contexts to expose to the
	 * application.
	 */
	public final static String KEY_CONTEXTS = "contexts";

	AuditEventBroadcaster auditing = new AuditEventBroadcaster(this);
	private boolean running = false;
	Context context;
	private PCTX pctx;

	public Service()
	{
	}

	public void start()
	{
		try
		{
			String[] contexts = Context.get().getStrings(PATH_PCTX, KEY_CONTEXTS, null);
			// A missing contexts key gives null and skips the loop. With {"a","b"}, the first pass
			// chains a onto the still-null field and the second chains b onto that.
			for (int i = 0; (contexts != null) && (i < contexts.length); i++)
			{
				Context ctx = Context.create(contexts[i]);
				context = Context.chain(context, ctx);
			}
			if (context == null)
				context = Context.get();
			pctx = new PCTX(context, auditing);
			new Thread(pctx, toString()).start();
		}
		catch (IOException e)
		{
			auditing.raiseError(e);
			return;
		}
		catch (ContextException e)
		{
			auditing.raiseError("Could not read configuration because of " + e.toString());
			return;
		}
		// Reached only when nothing was caught, so running turns true only after the server thread
		// started.
		auditing.raiseInfo("started on port " + pctx.getPort());
		running = true;
	}

	public void stop()
	{
	}

	public boolean isRunning()
	{
		return running;
	}

	public AuditEventSupport getAuditing()
	{
		return auditing;
	}

	public String toString()
	{
		return "Context service";
	}
}
