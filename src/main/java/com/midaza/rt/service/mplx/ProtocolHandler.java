package com.midaza.rt.service.mplx;

import com.midaza.rt.util.message.MessageSink;

/**
 * the two stages of protocol processing.
 */
public interface ProtocolHandler {
    // --------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * @return the input sink for incoming requests
     */
    public MessageSink forRequests();

    /**
     * @return the input sink for incoming responses, null if there are none
     */
    public MessageSink forResponses();
}
