/*
 * Abstract entry point for transports, each of which builds server or client connection factories
 * from properties; create() loads an implementation by name.
 */
package com.midaza.rt.net.binary.transport;

import java.io.IOException;
import java.util.Properties;

public abstract class Transport {

  public abstract ConnectionFactory createServer(Properties p)
    throws IOException;
  
  public abstract ConnectionFactory createClient(Properties p)
    throws IOException;
  
  public static Transport create(String type) throws IOException {
    // The type names a subpackage, e.g. "pmtc" resolves to
    // com.midaza.rt.net.binary.transport.pmtc.Transport, created through its no-argument
    // constructor.
    String T = "com.midaza.rt.net.binary.transport." + type;
    Transport transport = null;
    try {
      Class clazz = Class.forName(T + ".Transport");
      transport = (Transport)clazz.newInstance();
    } catch(IllegalAccessException e) {
      throw new IOException("corrupt transport in " + T);
    }
    catch(InstantiationException e) {
      throw new IOException("corrupt transport in " + T);
    }
    catch(ClassNotFoundException e) {
      throw new IOException("transport '" + type + "' not found");
    }
    return transport;
  }// create()
  
}
