/*
 * Plugs ppjc into the generic transport layer by returning a Server for listening and a Client for
 * connecting, each built from the given properties.
 */
package com.midaza.rt.net.binary.transport.ppjc;

import com.midaza.rt.net.binary.transport.ConnectionFactory;

import java.io.IOException;
import java.util.Properties;

public class Transport extends com.midaza.rt.net.binary.transport.Transport {
  public Transport() {
    super();
  }
  
  public ConnectionFactory createServer( Properties props ) throws IOException {
    // Creating the server binds the socket right away, so bind errors surface here as IOException.
    return new Server( props );
  }
  
  public ConnectionFactory createClient( Properties props ) throws IOException {
    return new Client( props );
  }
}
