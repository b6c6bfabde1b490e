/*
 * Runs count SingleThreadedMessengers over the same source and sink, so up to count messages move
 * at once. Each inner messenger reports failures to one shared listener, which re-broadcasts them
 * to the listeners added here.
 */
package com.midaza.rt.util.message;

import com.midaza.rt.util.event.Broadcaster;

import java.lang.reflect.Method;

public final class MultiThreadedMessenger implements Messenger
{
 /**
  * The broadcaster uses this reflective handle to call deliveryFailed on each listener.
  */
 private static Method _deliveryFailed_ = Broadcaster.locate(DeliveryFailureListener.class, "deliveryFailed");
 private final Broadcaster broadcaster = Broadcaster.create();
 private final DeliveryFailureListener deliveryFailureListener = new DeliveryFailureListener()
 {
  public void deliveryFailed(DeliveryFailureEvent event)
  {
   broadcaster.dispatch(_deliveryFailed_, event);
  }
 };
 private Messenger[] messengers;

 /**
  * A count of zero starts no messengers; a negative count throws NegativeArraySizeException.
  */
 public MultiThreadedMessenger(MessageSource source, MessageSink sink, int count)
 {
  messengers = new Messenger[count];
  for ( int i = 0; i < messengers.length; i++ )
  {
   messengers[i] = new SingleThreadedMessenger(source, sink);
   messengers[i].addDeliveryFailureListener(deliveryFailureListener);
  }
 }

 public void addDeliveryFailureListener(DeliveryFailureListener listener)
 {
  broadcaster.addListener(listener);
 }

 public void removeDeliveryFailureListener(DeliveryFailureListener listener)
 {
  broadcaster.removeListener(listener);
 }

 public synchronized void close()
 {
  // Because of the null check, close can run more than once; after the first call the array is
  // gone.
  for ( int i = 0; ( messengers != null ) && ( i < messengers.length ); i++ )
   messengers[i].close();
  messengers = null;
 }

}
