/*
 * A one-slot handoff between threads. push waits while the slot is full, then fills it. pull waits
 * until the slot is filled, then empties it. Both share one monitor and use notifyAll, so a
 * waiting pusher and a waiting puller wake each other.
 */
package com.midaza.rt.util.message;

/**
 * A mailbox with room for 1 message to wait on
 */
public class MessageWaiter implements MessageSink, MessageSource
{
 private Message msg = null;
 private final Object monitor = new Object();
 private final long timeOut;

 public MessageWaiter(long timeout)
 {
  // A negative time-out becomes 0, which pull treats as waiting forever.
  this.timeOut = (timeout < 0) ? 0 : timeout;
 }

 public Message pull()
  throws InterruptedException, TimeOutException
 {
  Message msg;
  synchronized(monitor)
  {
   if ( timeOut == 0 )
   {
    while ( this.msg == null )
     monitor.wait();
   }
   else
   {
    // Using a fixed deadline stops early wake-ups from stretching the wait: with a time-out of
    // 500, a wake after 200 ms waits about 300 more.
    long deadline = System.currentTimeMillis() + timeOut;
    long remaining = timeOut;
    while ( this.msg == null && remaining > 0 )
    {
     monitor.wait(remaining);
     remaining = deadline - System.currentTimeMillis();
    }
   }
   // The slot is still empty here only once the time-out has run out.
   if ( this.msg == null )
    throw new TimeOutException(timeOut);
   msg = this.msg;
   this.msg = null;
   monitor.notifyAll();
  }
  return msg;
 }

 public void push(Message msg) throws NoDeliveryException
 {
  synchronized(monitor)
  {
   try
   {
    while ( this.msg != null )
     monitor.wait();
   }
   catch (InterruptedException e)
   {
    throw new NoDeliveryException(msg, e);
   }
   this.msg = msg;
   monitor.notifyAll();
  }
 }

}
