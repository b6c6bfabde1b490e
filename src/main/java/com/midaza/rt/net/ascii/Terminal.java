package com.midaza.rt.net.ascii;

import java.io.IOException;

/**
 * Behaviour of an ASCII terminal.
 */
public interface Terminal {
    
    /**
     * @return true if the Terminal is up and running.
     */
    public boolean isOpen();
    
    
    /**
     * terminates the terminal.
     * 
     * @exception IOException if there is a problem with the terminal connection.
     */
    public void close()
        throws IOException;


    /**
     * @return true if the session should continue after a reply.
     */
    public boolean keepAlive();
    
    /**
     * send data to the terminal and receive an answer.     
     *
     * @param msg the request.
     * @return the answer from the terminal.
     * @exception IOException if there is a problem with the terminal connection.
     */
    public String send(String msg)
        throws IOException;
    
}
