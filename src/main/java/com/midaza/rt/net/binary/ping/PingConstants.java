package com.midaza.rt.net.binary.ping;

/** Constants of the ping protocol.
 */
public class PingConstants {

  /**
   * PING_ID and PING_MAGIC are the protocol ID and message type that PingClient passes to
   * createJob.
   */
  public final static int PING_ID = 10;
  
  public final static int PING_VERSION = 0;

  public final static int PING_MAGIC  = 42;
  
}
