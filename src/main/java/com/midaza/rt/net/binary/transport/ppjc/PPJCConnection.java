/*
 * Carries ppjc messages over one socket. pull blocks until one whole PPJCPackage has been read
 * from the stream and wraps it in a Job tagged with this connection's ID. push writes a Job's
 * package and flushes it. Any I/O failure in either direction closes the connection and is turned
 * into the exception type the messaging layer expects.
 */
package com.midaza.rt.net.binary.transport.ppjc;

import com.midaza.rt.net.binary.Connection;
import com.midaza.rt.net.binary.Job;
import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.NoDeliveryException;

import java.io.IOException;
import java.net.Socket;

public class PPJCConnection extends Connection {
  public static final int DEFAULT_PORT = 6007;

  public PPJCConnection( Socket s ) throws IOException {
    this(0,s);
  }
  
  protected PPJCConnection( int id, Socket s ) throws IOException {
    super( id, s );
  }
  
  /**
   * An I/O failure while reading closes the connection and shows up as InterruptedException, so
   * callers treat a broken stream like being stopped.
   */
  public Message pull() throws InterruptedException {
    PPJCPackage pkg;
    if( !isOpen() )
      throw new InterruptedException();

    try {
      pkg = new PPJCPackage( in );
    } catch (IOException e) {
      close();
      throw new InterruptedException();
    }
    // The Job records getID(), so replies can later be routed back to this connection.
    return new Job( pkg, getID() );
  }
      
  /**
   * The message must be a Job holding a PPJCPackage, otherwise the casts throw ClassCastException.
   */
  public void push( Message m ) throws NoDeliveryException {
    if( !isOpen() )
      throw new NoDeliveryException( m, "socket connection closed" );
    PPJCPackage pkg = (PPJCPackage)((Job)m).getPackage();
    try {
      // Locking on the connection keeps packages from concurrent pushers from interleaving on the
      // stream.
      synchronized(this) {
        pkg.write( out );
        out.flush();
      }
    } catch( IOException e ) {
      close();
      throw new NoDeliveryException( m, e );
    } finally {
      // The package buffer goes back to the pool whether or not the write succeeded, so the caller
      // must not touch the package after push.
      pkg.free();
    }
  }
  
  /**
   * The empty package (length 0) gets a fresh job ID from Job.newJobID().
   */
  public Job createJob( int protocolID, int serviceID ) {
    return new Job( new PPJCPackage( 0 ), getID(), Job.newJobID(), protocolID, serviceID );
  }
  
  public String toString() {
    return "ppjc://" + socket.getInetAddress().toString() + "[" + getID() + "]";
  }
}
