/*
 * Byte offsets of the six 4-byte header fields of a PMTC packet, the header and fixed packet
 * sizes, and the leading bytes each header is checked against.
 */
package com.midaza.rt.net.binary.transport.pmtc;

import com.midaza.rt.io.LitteEndianFormat;

public class PMTCConstants extends LitteEndianFormat {

  public static final int PMTCMAGIC_ID = 0;
  
  public static final int MESSAGE_ID = 4;
  
  public static final int MESSAGE_SUBID = 8;
  
  public static final int MESSAGE_LEN = 12;
    
  public static final int MESSAGE_NUMBER = 16;

  public static final int RESERVED = 20;
    
  public static final int HEADER_LEN = 24;
  
  public static final int PACKAGE_LEN = 1400;
  
  public static final byte[] PMTCMAGIC = { (byte)0xAD, (byte)0xDE, 0, 0 };
  
}//PMTCConstants
