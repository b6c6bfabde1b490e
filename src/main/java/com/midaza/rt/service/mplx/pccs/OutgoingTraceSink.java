package com.midaza.rt.service.mplx.pccs;

import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.NoDeliveryException;

/**
 * Sub-classed MessageSink which is used to implement trace levels.
 * If trace mode is set to true, information about all outgoing messages
 * is written to the currently active logging device. Together with any additional
 * logging information issused by the handler, thius type of diagnostics can be used
 * for problem identification.
 */
final class OutgoingTraceSink implements

      MessageSink {
   /* ATTRIBUTES */
   private final MessageSink next;

   private final ProtocolHandler handler;
   /* CONSTRUCTION */
   OutgoingTraceSink(MessageSink pNext, ProtocolHandler pHandlerRef) {
      this.next = pNext;
      handler = pHandlerRef;
   }
   /* PUBLIC API */
   public void push(Message pMessage) throws NoDeliveryException {
      handler.auditing.raiseInfo(new StringBuffer("pccs - outgoing ").append(pMessage.toString()).toString());
      next.push(pMessage);
   }
}
