/*
 * Moves messages from a source to a sink on one pooled thread that the constructor starts. The
 * thread loops: it pulls a message, then pushes it. A push that throws NoDeliveryException is
 * broadcast as a DeliveryFailureEvent, and the loop goes on. close interrupts the thread, which
 * ends the loop once pull throws InterruptedException.
 */
package com.midaza.rt.util.message;

import com.midaza.rt.util.event.Broadcaster;
import com.midaza.rt.util.resource.PooledThread;

import java.lang.reflect.Method;

public class SingleThreadedMessenger implements Messenger
{
 private static final Method _deliveryFailed_ = Broadcaster.locate(DeliveryFailureListener.class, "deliveryFailed");
 private final Broadcaster broadcaster = Broadcaster.create();
 private final MessageSource msgSrc;
 private MessageSink msgSink;
 private final PooledThread thread = PooledThread.create();

 public SingleThreadedMessenger(MessageSource msgSrc, MessageSink msgSink)
 {
  this.msgSrc = msgSrc;
  this.msgSink = msgSink;
  thread.start
  (
   new Runnable()
   {
    public void run()
    {
     while ( true )
     {
      Message message;
      try
      {
       message = SingleThreadedMessenger.this.msgSrc.pull();
      }
      catch (InterruptedException e)
      {
       // This also covers a TimeOutException from a timed source, so one time-out ends this thread
       // for good.
       return;
      }
      try
      {
       SingleThreadedMessenger.this.msgSink.push(message);
      }
      catch (NoDeliveryException e)
      {
       // Listeners run on this thread, so a slow listener delays the next pull.
       broadcaster.dispatch(_deliveryFailed_, new DeliveryFailureEvent(SingleThreadedMessenger.this, message, e.getReason()));
      }
     }
    }
   }
  );
 }

 public void addDeliveryFailureListener(DeliveryFailureListener listener)
 {
  broadcaster.addListener(listener);
 }

 public void removeDeliveryFailureListener(DeliveryFailureListener listener)
 {
  broadcaster.removeListener(listener);
 }

 public void close()
 {
  thread.interrupt();
 }

}
