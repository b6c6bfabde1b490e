package com.midaza.rt.net.binary;

import com.midaza.rt.util.container.MapOfIntToObject;
import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.NoDeliveryException;

/** A protocol switch for inbound messages.
  * Each message is passed on to the handler registered
  * for the protocol ID of its job.
  */
public class ProtocolSwitch implements MessageSink {

  /** The protocol registry.
   */
  private final MapOfIntToObject/*<MessageSink>*/ protocols
    = new MapOfIntToObject();
  
  public ProtocolSwitch(){}
  
  public void register(int protocol, MessageSink sink) {
    protocols.put(protocol, sink);
  }//register()
  
  public MessageSink getProtocolHandler(int protocol){
   return  (MessageSink)protocols.get(protocol);
  }//getProtocolHandler()
    
  public final void push(Message msg) throws NoDeliveryException {
    // Every message reaching this switch must be a Job, because the protocol ID is taken from the
    // job. Any other Message type fails the cast.
    int protocol = ((Job)msg).getProtocolID();
    MessageSink sink = getProtocolHandler(protocol);
    // An unregistered protocol ID is reported to the sender as a NoDeliveryException and is not
    // dropped silently.
    if (sink==null){
      throw new NoDeliveryException(msg,"invalid protocol ID "+protocol);
    }
    sink.push(msg);
  }//push()

}//class ProtocolSwitch
