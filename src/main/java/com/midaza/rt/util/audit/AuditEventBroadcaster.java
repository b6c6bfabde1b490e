/*
 * Turns audit messages into AuditEvents stamped with a fixed source and hands each to a
 * Broadcaster together with the AuditListener method matching its severity. raise routes a
 * ready-made event by its severity, including FATAL, which has no direct raiser. get lazily
 * creates one shared instance whose source is this class.
 */
package com.midaza.rt.util.audit;

import com.midaza.rt.util.event.Broadcaster;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

public class AuditEventBroadcaster
	implements AuditEventSupport
{
	private static AuditEventBroadcaster theInstance;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized AuditEventBroadcaster get()
	{
		if (theInstance == null)
			theInstance = new AuditEventBroadcaster(AuditEventBroadcaster.class);
		return theInstance;
	}

	protected final Object src;
	protected final Broadcaster broadcaster;
	private boolean includeStackTrace;

	/**
	 * Looked up once per instance; dispatch receives these to choose which listener method to
	 * invoke.
	 */
	protected final Method _info_ = Broadcaster.locate(AuditListener.class, "info");
	protected final Method _warning_ = Broadcaster.locate(AuditListener.class, "warning");
	protected final Method _error_ = Broadcaster.locate(AuditListener.class, "error");
	protected final Method _fatal_ = Broadcaster.locate(AuditListener.class, "fatal");

	public AuditEventBroadcaster(Object src)
	{
		this.src = src;
		broadcaster = createBroadcasterImp();
	}

	public boolean getIncludeStackTrace()
	{
		return includeStackTrace;
	}

	public void setIncludeStackTrace(boolean b)
	{
		includeStackTrace = b;
	}

	/**
	 * Called from the constructor, so an override runs before a subclass's own fields are
	 * initialised.
	 */
	protected Broadcaster createBroadcasterImp()
	{
		return Broadcaster.create();
	}

	public void raiseInfo(String msg)
	{
		broadcaster.dispatch(_info_, new AuditEvent(src, msg, AuditEvent.INFO));
	}

	public void raiseWarning(String msg)
	{
		broadcaster.dispatch(_warning_, new AuditEvent(src, msg, AuditEvent.WARNING));
	}

	public void raiseError(String msg)
	{
		broadcaster.dispatch(_error_, new AuditEvent(src, msg, AuditEvent.ERROR));
	}

	public void raise(AuditEvent event)
	{
		// A null event is ignored. AuditEvent's own check ensures one of the four cases matches.
		if (event == null)
			return;
		switch (event.getSeverity())
		{
		case AuditEvent.INFO:
			broadcaster.dispatch(_info_, event);
			break;
		case AuditEvent.WARNING:
			broadcaster.dispatch(_warning_, event);
			break;
		case AuditEvent.ERROR:
			broadcaster.dispatch(_error_, event);
			break;
		case AuditEvent.FATAL:
			broadcaster.dispatch(_fatal_, event);
			break;

		}
	}

	public void raiseError(String msg, Exception e)
	{
		// The exception text is appended to msg with no separator. For example, raiseError("could
		// not respond because of ", e) yields that text followed directly by e.toString(). With
		// includeStackTrace, the full stack trace replaces that text; if printing it fails, the
		// plain text is kept.
		String prefix = e.toString();
		if (includeStackTrace)
		{
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				e.printStackTrace(new PrintStream(out));
				out.flush();
				prefix = out.toString();
			}
			catch (Exception e1)
			{
			}
		}
		raiseError(msg + prefix);
	}

	public void raiseError(Exception e)
	{
		raiseError("", e);
	}

	/* convenience methods */

	public void addAuditListener(AuditListener listener)
	{
		broadcaster.addListener(listener);
	}

	public void removeAuditListener(AuditListener listener)
	{
		broadcaster.removeListener(listener);
	}
}
