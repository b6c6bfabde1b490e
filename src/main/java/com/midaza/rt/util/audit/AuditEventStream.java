/*
 * Lets code that writes to a PrintStream raise audit events. Written text builds up in an
 * in-memory buffer; each flush turns the trimmed buffer into one event of the stream's fixed
 * severity, raises it through the buffer's own broadcaster, and clears the buffer. Listeners added
 * to the stream are forwarded to that broadcaster.
 */
package com.midaza.rt.util.audit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class AuditEventStream
	extends PrintStream
	implements AuditEventSupport
{
	public AuditEventStream(Object src, int severity)
	{
		// This PrintStream has no auto-flush, so events appear only when flush is called. The
		// severity is first checked when an event is built, so a bad value throws at flush rather
		// than here.
		super(new AuditEventStreamImp(src, severity));
	}

	AuditEventStreamImp getImplementation()
	{
		return (AuditEventStreamImp) out;
	}

	/* convenience methods */

	public void addAuditListener(AuditListener listener)
	{
		getImplementation().getAuditing().addAuditListener(listener);
	}

	public void removeAuditListener(AuditListener listener)
	{
		getImplementation().getAuditing().removeAuditListener(listener);
	}

	static class AuditEventStreamImp
	extends ByteArrayOutputStream
{
		private final int severity;
		private final Object src;
		private final AuditEventBroadcaster broadcaster;

		AuditEventStreamImp(Object src, int severity)
		{
			this.src = src;
			this.severity = severity;
			broadcaster = new AuditEventBroadcaster(src);
		}

		AuditEventSupport getAuditing()
		{
			return broadcaster;
		}

		public void flush()
			throws IOException
		{
			super.flush();
			// If nothing was written since the last flush, this raises an event with an empty
			// message.
			String msg = toString().trim();
			broadcaster.raise(new AuditEvent(src, msg, severity));
			reset();
		}
	}
}
