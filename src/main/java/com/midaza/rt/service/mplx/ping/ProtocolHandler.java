/*
 * Answers ping requests. The sink from forRequests casts each incoming message to Job and passes
 * it to handlePing, which builds a response holding the request's length and pushes it to the
 * outgoing sink given at construction. The request's package buffer is freed whether or not the
 * reply could be delivered, and audit messages go out only when a broadcaster was supplied.
 */
package com.midaza.rt.service.mplx.ping;

import com.midaza.rt.net.binary.Job;
import com.midaza.rt.util.audit.AuditEventBroadcaster;
import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.NoDeliveryException;

public class ProtocolHandler
	implements com.midaza.rt.service.mplx.ProtocolHandler
{
	private final MessageSink outgoing;
	private final AuditEventBroadcaster auditing;

	public ProtocolHandler(MessageSink outgoing, AuditEventBroadcaster auditing)
	{
		this.outgoing = outgoing;
		this.auditing = auditing;
	}

	public MessageSink forResponses()
	{
		return null;
	}

	public MessageSink forRequests()
	{
		return new MessageSink()
		{
			public void push(Message msg)
			{
				handlePing((Job)msg);
			}
		};
	}

	private void handlePing(Job job)
	{
		try
		{
			Job replyJob = job.createResponse();
			// The length is read before the package is freed. For example, a 64-byte request gets
			// a reply holding 64 and logs "received and answered 64 bytes".
			int ping = job.getLength();
			replyJob.getOutputStream().writeInt(ping).flush();
			outgoing.push(replyJob);
			/* free up message buffer */
			job.getPackage().free();
			if (auditing != null)
				auditing.raiseInfo("received and answered " + ping + " bytes");
		}
		catch (NoDeliveryException e)
		{
			if (auditing != null)
				auditing.raiseError("could not respond because of ", e);
			/* free up message buffer */
			job.getPackage().free();
		}
	}

	
}
