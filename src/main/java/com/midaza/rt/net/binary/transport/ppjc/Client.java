/*
 * Supplies the client side of the ppjc transport by opening a socket through SocketFactory and
 * wrapping it in a PPJCConnection, with the properties held for later lookup.
 */
package com.midaza.rt.net.binary.transport.ppjc;

import com.midaza.rt.net.SocketFactory;
import com.midaza.rt.net.binary.Connection;
import com.midaza.rt.net.binary.transport.ConnectionFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

class Client extends ConnectionFactory {
  private final Properties properties;
  public Client( Properties props ) {
    this.properties = props;
  }

  public Connection create() throws IOException {
    // No host is passed, so the target comes from SocketFactory's reading of the properties, with
    // DEFAULT_PORT as the fallback port.
    Socket s = SocketFactory.createSocket( null, PPJCConnection.DEFAULT_PORT, properties );
    // Client connections use the single-argument constructor, so their connection ID is always 0.
    return new PPJCConnection( s );
  }

  public Properties getProperties() {
    return properties;
  }
}
