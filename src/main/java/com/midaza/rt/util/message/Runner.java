package com.midaza.rt.util.message;

/**
 * <p>
 * A message sink that runs a received message. Thus a message source pushing
 * messages to that sink will have the messages executed instead of
 * accepted.
 * </p>
 * 
 */
public class Runner implements MessageSink {

	/**
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 * <p>
	 * Runs the specified message by casting it to a {@link Runnable} and
	 * calling its <tt>run</tt>.
	 * </p>
	 * 
	 * @param msg
	 *            The message to execute. The message must implement
	 *            {@link Runnable} in order to successfully push a message using
	 *            that method. If it fails an appropriate exception is raised.
	 * @exception NoDeliveryException
	 *                If the message is not an instance of {@link Runnable} or
	 *                a runtime exception is raised during the execution of the
	 *                <tt>run</tt> method of the message.
	 */
	public void push(Message msg) throws NoDeliveryException {
		// Non-Runnable messages are rejected with a string reason and never run.
		if (!(msg instanceof Runnable))
			throw new NoDeliveryException(msg, "message is not a runnable object");
		// Runs on the caller's thread. Only RuntimeException becomes a NoDeliveryException; Errors
		// propagate unchanged.
		try {
			((Runnable) msg).run();
		} catch (RuntimeException e) {
			throw new NoDeliveryException(msg, e);
		}
	}
}
