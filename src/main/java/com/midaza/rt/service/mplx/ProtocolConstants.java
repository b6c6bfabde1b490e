package com.midaza.rt.service.mplx;

/**
 * Constants used in protocol implementations.
 */
public class ProtocolConstants {
  /** key for protocol ID config in context manager */
  public static final String STR_PROTOCOL_ID      = "protocolID";
  
  /** key for protocol version config in context manager */
  public static final String STR_PROTOCOL_VERSION = "protocolVersion";
}
