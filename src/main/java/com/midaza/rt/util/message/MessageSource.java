package com.midaza.rt.util.message;

/**
 * <p>
 * The interface of an object providing messages for {@link MessageSink}
 * objects. Usually message sink objects are bound to message source objects by
 * {@link Messenger} objects. Thus a single source can be bound to more than one
 * sink. Additionally each message sink is consulted by various sources that
 * bind that sink when new messages are available.
 * </p>
 * <p>
 * The way message sources provide their sinks with messages is not defined by
 * this interface. Sources may for example use a subscription mechanism as
 * defined by {@link java.sql.ResultSet} or they may queue submission as defined
 * by {@link com.midaza.rt.lang.Dispatcher}.
 * </p>
 * 
 * 
 */
public interface MessageSource {

	/**
	 * <p>
	 * Pulls a message from a source. Pulling blocks until an object is
	 * available or some unexpected event that occurs on the source side is
	 * encountered. Message sources may implement a queuing or any other
	 * mechanism that ensures pulling of messages in the same order they have
	 * been processed internally. If some source caused the pulling to fail for
	 * some reason, an appropriate exception is raised.
	 * </p>
	 * 
	 * @return The message pulled from the source. The message is of any given
	 *         type as defined by {@link Message}. This method will only return
	 *         a <tt>null</tt> object if sources deliver null messages. In this
	 *         case the detection of that condition is subject of source
	 *         implementation.
	 * @exception InterruptedException
	 *                If for some reason (no more capabilities, broken channel
	 *                etc.) the message cannot be received from that message
	 *                source without interruption.
	 */
	public Message pull() throws InterruptedException;
}
