/*
 * Delivers each Job to the sink registered under its job ID, and throws NoDeliveryException when
 * no sink is registered.
 */
package com.midaza.rt.net.binary;

import com.midaza.rt.util.container.MapOfIntToObject;
import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.NoDeliveryException;

public class ResponseDispatcher implements MessageSink {
	private final MapOfIntToObject sinks = new MapOfIntToObject();

	public void push(Message message) throws NoDeliveryException {
        com.midaza.rt.net.binary.Job job = (com.midaza.rt.net.binary.Job) message;

        MessageSink sink;
        // Only the lookup holds the lock, so the sink's push runs without blocking register or
        // unregister.
        synchronized(this) { sink = (MessageSink) sinks.get( job.getJobID() ); }

        if(sink == null)
            throw new NoDeliveryException(message, "no response receiver registered (ResponseDispatcher)");
        
        sink.push(job);
	}

	public synchronized void register(int jobID, MessageSink notify) {
		sinks.put(jobID, notify);
	}

	public synchronized void unregister(int jobID, MessageSink forget) {
		// Removal happens only if the ID still maps to this sink, so a stale unregister cannot
		// drop a newer registration.
		if(sinks.get(jobID) == forget)
			sinks.remove(jobID);
	}
}
