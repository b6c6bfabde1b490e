/*
 * Concrete transport found by Transport.create("pmtc"); it builds PMTC server factories, while
 * asking for a client fails with an IOException.
 */
package com.midaza.rt.net.binary.transport.pmtc;

import com.midaza.rt.net.binary.transport.ConnectionFactory;

import java.io.IOException;
import java.util.Properties;

public class Transport extends com.midaza.rt.net.binary.transport.Transport {

  public ConnectionFactory createServer(Properties p) throws IOException {
    return new Server(p);
  }//createServer()
  
  public ConnectionFactory createClient(Properties p) throws IOException {
    throw new IOException("not yet implemented");
  }//createClient()
}// class Transport
