package com.midaza.rt.net.binary.transport;

import com.midaza.rt.net.binary.Connection;

import java.io.IOException;
import java.util.Properties;

/**
 * Base class for factories creating connections of a transport.
 */

public abstract class ConnectionFactory {
/**
 * Creates a new Connection.
 */
  public abstract Connection create() throws IOException;

  /**
   * Returns the underlying properties that might be accessed from the caller.
   *
   * @return The underlying properties.
   */
  public abstract Properties getProperties();
}
