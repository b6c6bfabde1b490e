package com.midaza.rt.service.mplx;

import com.midaza.rt.net.binary.ConnectionManager;
import com.midaza.rt.util.audit.AuditEventBroadcaster;
import com.midaza.rt.util.message.MessageSink;

/**
 * The common interface for protocol definition instances.
 * <p>
 * Classes, implementing this interface, are not expected to hold
 * state information. All runtime-relevant objects are produced
 * in the createHandler() call.
 */
public interface Protocol {
  /**
   * Returns the protocol ID of this service.
   */
  public int getID();
  
  /**
   * Returns the version of this service.
   */
  public int getVersion();
  
  /**
   * Creates a new, configured protocol handler.
   * This method is called by the Service implementation,
   * during its init phase.
   * 
   * If required by the handler, its receivers (such as
   * the responder on incoming requests) have to be
   * registered with the specified connection manager.
   * 
   * In case of outgoing messages, the returned handler
   * gets only a sink to the outstanding messages queue.
   * 
   * The specified sink has to be used if the protocol is
   * using symetric communication message types - e.g. requesters.
   * 
   * @param cm the connection manager, necessary for
   *           registration of the instance.
   * @param out send sink, for use by protocol handler instances.
   */
  public ProtocolHandler createHandler( ConnectionManager cm, MessageSink out, AuditEventBroadcaster management );
}
