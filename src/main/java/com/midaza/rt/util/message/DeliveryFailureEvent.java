/*
 * Carries a message that could not be delivered together with the reason, for delivery-failure
 * listeners; toException packs the same pair into a NoDeliveryException.
 */
package com.midaza.rt.util.message;

import java.util.EventObject;

public class DeliveryFailureEvent extends EventObject
{
 private final Object reason;
 private final Message msg;

 public DeliveryFailureEvent(Object source, Message msg, Object reason)
 {
  super(source);
  this.msg = msg;
  this.reason = reason;
 }

 public Message getMessage()
 {
  return msg;
 }

 public Object getReason()
 {
  return reason;
 }

 public NoDeliveryException toException()
 {
  return new NoDeliveryException(msg, reason);
 }

 public String toString()
 {
  return "could not deliver " + getMessage() + " because of " + getReason();
 }

}
