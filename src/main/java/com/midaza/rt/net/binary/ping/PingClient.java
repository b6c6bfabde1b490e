/*
 * Sends one ping over a connection and waits for its answer: send() builds a job for the ping
 * protocol, writes the optional payload into it, pushes it, then blocks on the next message pulled
 * from the same connection and returns the first int read from it.
 */
package com.midaza.rt.net.binary.ping;

import com.midaza.rt.io.BinaryInputStream;
import com.midaza.rt.io.BinaryOutputStream;
import com.midaza.rt.net.binary.Connection;
import com.midaza.rt.net.binary.Job;
import com.midaza.rt.util.message.NoDeliveryException;

import java.io.IOException;

/** The PingClient for 'ping'-Messages.
 */
public class PingClient extends PingConstants {
  
  /** The connection used to send ping.
   */
  private final Connection connection;
  
  public PingClient(Connection connection){
    this.connection = connection;
  }//constructor()
  
  public int send(byte[] payload) throws InterruptedException, 
                                         NoDeliveryException, 
                                         IOException {
    Job job = connection.createJob(PING_ID,PING_MAGIC);
    // A null payload sends the job with no body, and the reply is still awaited.
    if(payload != null){
      BinaryOutputStream output = job.getOutputStream();
      output.write(payload);
      output.flush();
    }
    connection.push(job);
    // Whatever message arrives next on this connection is taken as the reply, so it must carry at
    // least four bytes for readInt().
    job = (Job)connection.pull();
    BinaryInputStream input = job.getInputStream();
    int ret = input.readInt();
    input.close();
    return ret;
  }//send
  
  public String toString(){
    return "ping client on "+connection;
  }//toString
  
}// class PingClient
