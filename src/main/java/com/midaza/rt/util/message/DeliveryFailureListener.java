package com.midaza.rt.util.message;

import java.util.EventListener;

/**
 * <p>
 * Each messenger object implements a mechanism that performs delivery of
 * messages that are pulled from a message source into a message sink. A
 * messenger supports listeners reporting on delivery failures. Instances of
 * this listener can be associated with a {@link Messenger} object.
 * </p>
 * 
 */
public interface DeliveryFailureListener extends EventListener {

	/**
	 * Event receiver method that receives notification in case a message
	 * could not be delivered while running the messenger.
	 * 
	 * @param msg
	 *            A non-null object describing the failure.
	 */
	public void deliveryFailed(DeliveryFailureEvent msg);
}
