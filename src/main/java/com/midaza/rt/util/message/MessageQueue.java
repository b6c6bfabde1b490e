/*
 * A thread-safe mailbox over a Queue, treating a null from the queue as empty. push adds a message
 * and wakes one waiting puller. pull blocks until a message is there, and take returns at once,
 * possibly with null.
 */
package com.midaza.rt.util.message;

import com.midaza.rt.util.container.Queue;

public class MessageQueue implements MessageSink, MessageSource
{
 private final Queue messages = new Queue();
 /**
  * Counts threads blocked in pull, so push calls notify only when someone waits.
  */
 private int waiters = 0;

 public final void push(Message message)
 {
  synchronized(this)
  {
   messages.put(message);
   if (waiters > 0)
    notify();
  }
 }

 public final Message pull()
  throws InterruptedException
 {
  Message message;
  synchronized(this)
  {
   while ( (message = (Message)messages.take()) == null )
   {
    waiters++;
    try
    {
     wait();
    }
    finally
    {
     waiters--;
    }
   }
  }
  return message;
 }

 public final Message take()
 {
  Message message;
  synchronized(this)
  {
   message = (Message)messages.take();
  }
  return message;
 }

}
