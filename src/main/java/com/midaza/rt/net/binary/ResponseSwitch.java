/*
 * Splits Job messages by their response flag, sending responses to one sink and everything else to
 * the other.
 */
package com.midaza.rt.net.binary;

import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.NoDeliveryException;

/**
 * Distributes Job messages either among requests or responses.
 */
 
public class ResponseSwitch implements MessageSink {
	private final MessageSink forRequests;
	private final MessageSink forResponses;

	public ResponseSwitch(MessageSink forRequests, MessageSink forResponses) {
		this.forRequests = forRequests;
		this.forResponses = forResponses;
	}

	/**
	 * The cast means a message that is not a Job raises ClassCastException rather than
	 * NoDeliveryException.
	 */
	public void push(Message message) throws NoDeliveryException {
		(((com.midaza.rt.net.binary.Job) message).isResponse() ? forResponses : forRequests).push(message);
	}
}
