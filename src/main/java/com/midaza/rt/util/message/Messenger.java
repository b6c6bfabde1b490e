/*
 * Contract for objects that move messages, report delivery failures to listeners and can be
 * closed.
 */
package com.midaza.rt.util.message;

public interface Messenger
{
 abstract public void addDeliveryFailureListener(DeliveryFailureListener listener);
 abstract public void removeDeliveryFailureListener(DeliveryFailureListener listener);
 abstract public void close();
}
