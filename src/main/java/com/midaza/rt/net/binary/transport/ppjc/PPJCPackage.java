/*
 * Frames ppjc packets in pooled fixed-size byte arrays, each MAX_LEN bytes, with a magic prefix
 * and a length-prefixed body after IDX_DATA. One constructor builds an outgoing frame and the
 * other reads and checks an incoming one. write sends the header plus getLength() data bytes. free
 * returns the array to the shared pool, after which the package has no buffer.
 */
package com.midaza.rt.net.binary.transport.ppjc;

import com.midaza.rt.util.resource.Factory;
import com.midaza.rt.util.resource.Pool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PPJCPackage extends com.midaza.rt.net.binary.Package {
  static final boolean DEBUG_IO = false;
  static final boolean WORKAROUND_SOCKET_EMPTY_BUFFER_READ_BUG = true;
  
  public static final int MAX_LEN = 4096;

  /**
   * Starts an outgoing frame with the magic written into its header and the requested data length.
   */
  public PPJCPackage( int len ) {
    super();
    this.bytes = (byte[])pool.create();
    setMagic();
    setLength( len );
  }

  /**
   * The header is read first so the magic and length can be checked before the body read is sized
   * from that length.
   */
  public PPJCPackage( InputStream in ) throws IOException {
    this.bytes = (byte[])pool.create();
    internalRead( in, bytes, 0, IDX_DATA );
    if( !isMagic() )
      throw new IOException( "magic number mismatch" );
    // The bound keeps header plus body inside the MAX_LEN buffer, so the largest allowed length is
    // MAX_LEN - IDX_DATA.
    if( getLength() < 0 || getLength() > MAX_LEN - IDX_DATA )
      throw new IOException( "invalid package length" );
    internalRead( in, bytes, IDX_DATA, getLength() );
  }

  public com.midaza.rt.net.binary.Package createResponse( int len ) {
    return new PPJCPackage( len );
  }

  public void write( OutputStream out ) throws IOException {
    internalWrite( out, bytes, 0, IDX_DATA+getLength() );
  }
  
  public void free() {
    // The array goes back to the pool; clearing the field makes any later use of this package fail
    // rather than share a buffer.
    pool.reuse( bytes );
    bytes = null;
  }

  private void setMagic() {
    System.arraycopy( MAGIC, 0, bytes, 0, MAGIC.length );
  }
  
  private boolean isMagic() {
    // Compares the magic byte by byte from offset 0.
    for( int E=0; E < MAGIC.length; ++E )
      if( bytes[E + 0] != MAGIC[E] )
        return false;
    return true;
  }
  
  private static Pool pool;
  
  static {
    // The pool hands out MAX_LEN-byte arrays, so every package has the same capacity whatever its
    // length.
    pool = new Pool( new Factory() { public Object create() { return new byte[MAX_LEN]; }} );
  }
}
