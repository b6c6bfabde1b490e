/*
 * Thrown when a timed wait runs out; code that catches interruption also catches it.
 */
package com.midaza.rt.util.message;

public class TimeOutException extends InterruptedException
{
 private final long timeOut;

 public TimeOutException(long timeOut)
 {
  this.timeOut = timeOut;
 }

 public String getMessage()
 {
  return "time-out of " + timeOut + " msec exceeded";
 }
}
