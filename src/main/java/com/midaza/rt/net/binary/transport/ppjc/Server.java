/*
 * Accepts incoming ppjc connections on a server socket. The constructor binds the socket and
 * writes the actual host and port back into the properties it was given. Each create call blocks
 * in accept and gives the new connection the next ID from a process-wide counter, so several
 * server instances never hand out the same ID.
 */
package com.midaza.rt.net.binary.transport.ppjc;

import com.midaza.rt.net.SocketFactory;
import com.midaza.rt.net.binary.Connection;
import com.midaza.rt.net.binary.transport.ConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;

public class Server extends ConnectionFactory {
  private final ServerSocket serverSocket;
  private final Properties  properties;
  /**
   * Starts at 1, so server-side IDs stay apart from the 0 used by client connections.
   */
  private static int highestID = 1;
  
  /**
   * Synchronized because every Server instance shares this counter.
   */
  private static synchronized int newID() {
    return highestID++;
  }
  
  public Properties getProperties() {
    return properties;
  }

  protected Server( Properties props ) throws IOException {
    properties = props;
    serverSocket = SocketFactory.createServerSocket( PPJCConnection.DEFAULT_PORT, properties );
    // The caller's properties object is changed in place, so anyone holding it sees the bound host
    // and port. For example, binding to port 0 would record the port the system actually chose.
    props.put( "host", serverSocket.getInetAddress().getHostName() );
    props.put( "port", Integer.toString(serverSocket.getLocalPort()) );
  }

  public Connection create() throws IOException {
    // Blocks until a peer connects.
    return new PPJCConnection( newID(), serverSocket.accept() );
  }

  public com.midaza.rt.net.binary.Package createPackage() {
    return new PPJCPackage( 0 );
  }
  
  public com.midaza.rt.net.binary.Package createPackage( InputStream in ) throws IOException {
    return new PPJCPackage( in );
  }
}
