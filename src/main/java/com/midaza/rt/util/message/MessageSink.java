package com.midaza.rt.util.message;

/**
 * <p>
 * The interface of an object accepting messages from {@link MessageSource}
 * objects. Usually message sink objects are bound to message source objects by
 * {@link com.midaza.rt.util.message.Messenger Messenger} objects. Thus a single
 * source can be bound to more than one sink. Additionally each message sink is
 * consulted by various sources that bind that sink when new messages are
 * available.
 * <p>
 * The way message sinks are provided with messages from their sources is not
 * defined by this interface. It could be a simple subscription or some
 * dispatching as defined by {@link com.midaza.rt.lang.Dispatcher}.
 * </p>
 * <p>
 * A sink receives messages that are available for delivery via calls to its
 * {@link #push(Message)} method. If a sink is unable to receive messages any
 * more (cannot be delivered to) that sink will reject further calls to its push
 * method.
 * </p>
 * 
 * 
 */
public interface MessageSink {

	/**
	 * <p>
	 * Delivers the specified <tt>Message</tt> object to a receiving
	 * <tt>MessageSink</tt>. Implementations of this method will usually send
	 * the message to any other service or they will queue the messages for
	 * delayed execution within the runtime context.
	 * </p>
	 * 
	 * @param msg
	 *            The non-null message to deliver via that sink. The message is
	 *            of any given type as defined by {@link Message}.
	 * @exception NoDeliveryException
	 *                If for some reason (no more capabilities, broken channel
	 *                etc.) the message cannot be delivered by that message sink
	 *                due to some reason.
	 */
	public void push(Message msg) throws NoDeliveryException;
}
