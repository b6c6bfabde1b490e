/*
 * A checked exception pairing an undelivered message with its reason. getMessage calls
 * reason.toString, so a null reason makes it throw.
 */
package com.midaza.rt.util.message;

public class NoDeliveryException extends Exception
{
 private final Object reason;
 private final Message msg;

 public NoDeliveryException(Message msg, Object reason)
 {
  this.msg = msg;
  this.reason = reason;
 }

 public Message getUndeliveredMessage()
 {
  return msg;
 }

 public String getMessage()
 {
  return reason.toString();
 }

 public Object getReason()
 {
  return reason;
 }

}
