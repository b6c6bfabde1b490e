/*
 * Holds one PMTC message in a pooled 1400-byte buffer whose first 24 bytes are the header and the
 * rest the payload. A message longer than one packet's payload is collected into a separate
 * growing array: the stream constructor reads the first packet, and read() must be called while
 * isReading() is true to add each further packet, after which that array becomes the buffer.
 * Outbound packages come from createResponse() or the size constructor and are sent by write(),
 * which fills in the header first.
 */
package com.midaza.rt.net.binary.transport.pmtc;

import com.midaza.rt.util.resource.Factory;
import com.midaza.rt.util.resource.Pool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The package.
 */
final class PMTCPackage extends com.midaza.rt.net.binary.Package {

  static final boolean DEBUG_IO = false;
  
  
  /** the message ID
   */
  private int messageID;

  
  /** the messageLength from header
   */
  private int messageLen = 0;

  
  /** our current readOffset
   */
  private int readOffset = 0;
  
  /** the packet number
   */
private int messageNr = 0;
  
  /** buffer for a message that spans more than one packet.
   */
  private byte[] entireMessage;
  
    
  /** creates a new Package.
   */
  PMTCPackage(int dataLen, int id) {
    messageID   = id;
    bytes = (byte[])pool.create();
    // The payload starts right after the header in the same buffer, so write() can put the header
    // in front without copying.
    startOfBuffer = PMTCConstants.HEADER_LEN;
    setLength(dataLen);
  }//constructor()
  
  
  /** Reads the first packet of a message from the stream.
   */
  PMTCPackage(InputStream input) throws IOException {
    bytes = (byte[])pool.create();
    startOfBuffer = PMTCConstants.HEADER_LEN;
    internalRead(input, bytes, 0, PMTCConstants.PACKAGE_LEN) ;
    readHeader();
    // A message that fits in the 1376 payload bytes of one packet needs no further reads.
    // Otherwise the first packet, header included, is copied into a buffer capped at two packets;
    // e.g. messageLen 3000 gives min(3024, 2800) = 2800 bytes with readOffset 1400.
    if(messageLen > (PMTCConstants.PACKAGE_LEN-PMTCConstants.HEADER_LEN)) {
      entireMessage = new byte[Math.min(messageLen+PMTCConstants.HEADER_LEN,
                                        2*PMTCConstants.PACKAGE_LEN)];
      System.arraycopy(bytes, 0, entireMessage, 0, PMTCConstants.PACKAGE_LEN);
      readOffset      = PMTCConstants.PACKAGE_LEN;
    } else {
      entireMessage = null;
    }//if  
  }//consturctor() 
  
  /** returns 'true' while further packets of the message remain to be read.
   */  
  public boolean isReading(){ return entireMessage != null;}
  
  public void read(InputStream input) throws IOException{
    int count = internalRead(input, bytes, 0, PMTCConstants.PACKAGE_LEN);
    // Each following packet must arrive complete; a short read ends the message with an
    // IOException.
    if(count < PMTCConstants.PACKAGE_LEN) {
      throw new IOException("zuwenig bytes = "+count+" from thread "+Thread.currentThread());      
    }//if
    // readHeader() overwrites messageID, so the earlier value is kept to check that this packet
    // belongs to the same message.
    int previous = messageID;
    
    readHeader();
    if(previous != messageID){
      throw new IOException("wrong id of packet");
    }//if
    count -= PMTCConstants.HEADER_LEN;
    if(count < 0 ) {
      throw new RuntimeException("short answer");
    }//if
    
    // max is the full message size with its single header, and any bytes of the last packet beyond
    // it are dropped. Continuing the 3000-byte example: the second packet brings readOffset to
    // 2776, and the third is cut to 3024 - 2776 = 248 bytes.
    int max = PMTCConstants.HEADER_LEN+messageLen;
    if((count+readOffset) > max) {
      count = max - readOffset;
    }//if
    ensureCapacity(readOffset + count, max);
    System.arraycopy(bytes, PMTCConstants.HEADER_LEN, entireMessage , readOffset, count);
    readOffset += count;
    // Once complete, the pooled packet buffer goes back to the pool and the assembled message
    // becomes the buffer, which also makes isReading() false.
    if(max == readOffset) {
      pool.reuse(bytes);
      bytes = entireMessage;
      entireMessage = null;
    }//if
  }
  
  
  /**
   * The response carries this message's ID in its header.
   */
  public com.midaza.rt.net.binary.Package createResponse(int len) {
    return new PMTCPackage(len, messageID);
  }//createResponse()
  
  /** Writes the package out.
   */
  public void write(OutputStream out, int packetNr) throws IOException {
    // The full fixed packet length is sent whatever the payload length.
    writeHeader(packetNr);
    internalWrite(out, bytes, 0, PMTCConstants.PACKAGE_LEN);
  }//write()


  /** see {@link com.midaza.rt.net.binary.Package#free()}
   */
  public void free(){
    if (messageLen <= PMTCConstants.PACKAGE_LEN){ 
      pool.reuse(bytes);
    }
    bytes=null;
  }//free()
  
  //-- helpers
  
  /** Grows the message buffer as the data arrives, never beyond max.
   */
  private void ensureCapacity(int needed, int max) {
    if (needed <= entireMessage.length) {
      return;
    }
    // Doubling is clamped to max, so in the example 2800 grows to 3024 rather than 5600; a doubled
    // length that overflows to a negative value falls back to the needed size.
    int newLen = entireMessage.length * 2;
    if (newLen < needed || newLen < 0) {
      newLen = needed;
    }
    if (newLen > max) {
      newLen = Math.max(max, needed);
    }
    byte[] grown = new byte[newLen];
    System.arraycopy(entireMessage, 0, grown, 0, readOffset);
    entireMessage = grown;
  }//ensureCapacity()
  
  private final void setMagic(){
    System.arraycopy(PMTCConstants.PMTCMAGIC, 0,
                     bytes, 0,
                     PMTCConstants.PMTCMAGIC.length);
    // Also places the base class's MAGIC at the start of the payload area, right after the header.
    System.arraycopy(MAGIC,0,
                     bytes,PMTCConstants.HEADER_LEN,
                     MAGIC.length);
   
  }//setMagic()
  
  /** cheking if it's an messagemagic.
   * @return 'true' when it's magic.
   */
  private final boolean isMagic(){
    int s = 0;
    int d = 0;
    while (s < PMTCConstants.PMTCMAGIC.length){
      if (bytes[d++] != PMTCConstants.PMTCMAGIC[s++]){
        return false;
      }//if
    }//while
    return true;
  }//isMagic


  /** Headers uses another endianess */
  private final void readHeader() throws IOException {
    int pmtcmagic = _getIntPMTC(PMTCConstants.PMTCMAGIC_ID);
    
    messageID   = _getIntPMTC(PMTCConstants.MESSAGE_ID);
    _getIntPMTC(PMTCConstants.MESSAGE_SUBID);
    messageLen    = _getIntPMTC(PMTCConstants.MESSAGE_LEN);
    messageNr = _getIntPMTC(PMTCConstants.MESSAGE_NUMBER);
    _getIntPMTC(PMTCConstants.RESERVED);
    if (!isMagic()){
      throw new IOException("magic number mismatch"+this+
                            " magic was "+pmtcmagic);
    }
    // Rejects negative lengths and any length that would overflow int once the 24 header bytes are
    // added, as read() does when computing max.
    if (messageLen < 0 ||
        messageLen > Integer.MAX_VALUE - PMTCConstants.HEADER_LEN){
      throw new IOException("invalid message length "+messageLen);
    }
  }//readHeader()
  
  private final void writeHeader(int packetNr) {
    setMagic();
     _setIntPMTC(PMTCConstants.MESSAGE_ID, messageID);
    // The length field is written as getLength() plus IDX_DATA; the sub-ID and reserved fields
    // keep whatever the buffer holds.
    _setIntPMTC(PMTCConstants.MESSAGE_LEN, getLength()+IDX_DATA);
    _setIntPMTC(PMTCConstants.MESSAGE_NUMBER, packetNr);
  }//writeHeader()
 
  /** Reads a little-endian int from bytes at idx.
   */
  private final int _getIntPMTC(int idx){
    // Little-endian: bytes 01 02 00 00 starting at idx give 0x0201 = 513.
    return ( ((bytes[idx]   & 0xff) << 0 ) +
	     ((bytes[++idx] & 0xff) << 8 )  +
	     ((bytes[++idx] & 0xff) << 16)  +
	     ((bytes[++idx] & 0xff) << 24)
            );    
  }//_getIntPMTC()
  
  private final void _setIntPMTC(int idx, int val){
    this.bytes[  idx] = (byte)((val >>0)&0xFF);
    this.bytes[++idx] = (byte)((val >>8)&0xFF);
    this.bytes[++idx] = (byte)((val >>16)&0xFF);
    this.bytes[++idx] = (byte)((val >>24)&0xFF);
  }//_setIntPMTC()
    
  /** Pool of packet buffers.
   */
  static Pool pool = new Pool(new Factory(){
                                        // The buffers this pool creates come from this factory,
                                        // each exactly one packet long.
                                        public Object create(){
                                          return new byte[PMTCConstants.PACKAGE_LEN];
                                        }//create()
                                      },500);
  
  public String toString(){
    String ret = "PMTC [hdr =";
    // Prints the header as six ints, with a line break before offsets 0 and 16.
    for(int idx=0;idx<PMTCConstants.HEADER_LEN;idx+=4){
      if(idx % 16 == 0) {ret += "\n";}
      ret += dump(_getIntPMTC(idx));
    }
    ret += "\n"+super.toString()+"]";
    return ret;
  }//toString()
  
}//class PMTCPackage
