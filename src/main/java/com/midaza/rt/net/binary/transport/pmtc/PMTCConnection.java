/*
 * Carries jobs over a socket in fixed-size PMTC packets. pull() reads one whole message, possibly
 * spanning several packets, and wraps it in a Job with this connection's ID; push() writes a job's
 * package with a running packet number. An I/O failure in either direction closes the connection,
 * so a later pull() fails at once.
 */
package com.midaza.rt.net.binary.transport.pmtc;

import com.midaza.rt.net.binary.Connection;
import com.midaza.rt.net.binary.Job;
import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.NoDeliveryException;

import java.io.IOException;
import java.net.Socket;

public class PMTCConnection extends Connection {

  static final boolean DEBUG_IO = false;
  
  /** The counter for package number -
   */
  private int messageNr = 0;
  
  private static int highestID = 0;
  
  /**
   * Synchronized so connections created on different threads get distinct IDs, counting up from 0.
   */
  private static synchronized int newID() {return highestID ++;}

  public PMTCConnection(Socket socket) throws IOException {
    this(newID(),socket);
  }//constructor()

  public PMTCConnection(int id, Socket socket) throws IOException {
    super(id, socket);
  }//constructor()

  //-- Connection
 
  /** Blocking read. When no data is available the Thread is sleeping. */
  public Message pull() throws InterruptedException{
    if (!isOpen()){
      throw new InterruptedException();
    }
    PMTCPackage packet = null;
    try {
      // Holding the stream lock across the first and all following packets keeps concurrent
      // readers from taking packets that belong to the same message.
      synchronized(in){
        packet = new PMTCPackage(in);
        while (packet.isReading()){
          packet.  read(in);
        }//while
      }//synchronized(in)
    } catch (IOException ex) {
      // A read failure closes the connection and is reported as InterruptedException, the only
      // checked exception pull() declares.
      close();
      throw new InterruptedException();
    }//try
    return new Job(packet, getID());
  }//pull
  
  public void push(Message msg) throws NoDeliveryException {
    Job job = (Job)msg;
    PMTCPackage packet = (PMTCPackage)job.getPackage();
    try {
      // The lock makes numbering and writing one step, so packet numbers go out in order and the
      // bytes of two jobs never interleave.
      synchronized(this){
        packet.write(out, messageNr ++);
        out.flush();
      }//synchronized
      return;
    } catch(IOException ex) {
      job.getPackage().free();
      close();
      throw new NoDeliveryException(msg, ex);
    }//try
  }//push

  /** resource-waste never call this method.*/  
  private final void readMessage(int len) throws IOException {
    byte b[] = new byte[len];
    in.read(b, 0, len);
  }//readMessage()
  
  //-- inbound connection
  
  public Job createJob(int protocol, int messageType) {
    throw new RuntimeException("not implemented");
  }
  
  public String toString(){
    return "pmtc:"+getID()+"/"+socket.getInetAddress().toString();
  }//toString()
  
}// class PMTCConnection
