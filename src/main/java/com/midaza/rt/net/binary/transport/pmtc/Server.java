/*
 * Listens for PMTC connections: the constructor opens a server socket from the given properties
 * with 6066 as the default port, and each create() call blocks in accept() and wraps the socket in
 * a new PMTCConnection. Packages for this transport come from createPackage(), either empty or
 * read from a stream.
 */
package com.midaza.rt.net.binary.transport.pmtc;

import com.midaza.rt.net.SocketFactory;
import com.midaza.rt.net.binary.Connection;
import com.midaza.rt.net.binary.transport.ConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

public class Server extends ConnectionFactory {
  
  public static final int DEFAULT_PORT = 6066;
  
  private final ServerSocket serverSocket;
  
  private final InetAddress inetAddress;
  
  private final int port;
  
  Properties properties;
  
  protected Server(Properties p) throws IOException {
    properties = p;
    serverSocket = SocketFactory.createServerSocket(DEFAULT_PORT, p);
    InetAddress bip = serverSocket.getInetAddress();
    byte[] addr = bip.getAddress();
    // A wildcard bind address with all zero bytes is replaced by the local host address, so
    // inetAddress names a concrete host.
    if(addr[0] == 0 && addr[1] == 0 && addr[2] == 0 && addr[3] == 0) {
      bip = InetAddress.getLocalHost();
    }
    inetAddress = bip;
    // getLocalPort() reports the port the socket is actually bound to.
    port = serverSocket.getLocalPort();
  }//constructor()

  public Properties getProperties(){return properties;}
  
  public Connection create() throws IOException {
    return new PMTCConnection(serverSocket.accept());
  }//create()

  public com.midaza.rt.net.binary.Package createPackage() {
    return new PMTCPackage(0,0);
  }//createPackage()
  
  public com.midaza.rt.net.binary.Package createPackage(InputStream input) throws IOException {
    return new PMTCPackage(input);
  }//createPackage()
  
}// class Server
