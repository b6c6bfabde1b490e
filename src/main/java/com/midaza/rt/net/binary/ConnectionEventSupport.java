/*
 * Declares how connection listeners are registered with, and removed from, an event source for
 * binary connections.
 */
package com.midaza.rt.net.binary;

public interface ConnectionEventSupport {

  void addConnectionListener(
      final com.midaza.rt.net.binary.ConnectionListener _connectionListener);

  void removeConnectionListener(
      final com.midaza.rt.net.binary.ConnectionListener _connectionListener);

}
