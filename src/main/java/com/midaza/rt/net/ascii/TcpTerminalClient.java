/*
 * Client end of a line-based terminal over an already connected socket: each send writes one
 * CRLF-terminated request and blocks until one reply line comes back. send is synchronized so that
 * concurrent callers cannot interleave their requests and replies. close releases the streams and
 * the socket once and then reports the terminal as closed.
 */
package com.midaza.rt.net.ascii;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A Terminal interface implementation for a TCP client connection.
 */
public final class TcpTerminalClient implements Terminal {
    
    private boolean         _isOpen = true;
    private final DataInputStream  in;
    private final DataOutputStream out;
    private final Socket socket;
    
    
    /**
     * constructor.
     * 
     * @param socket the opened socket connection.
     */
    public TcpTerminalClient(Socket socket)
        throws IOException {
	this.socket = socket;
        in  = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }
    
    
    public synchronized String send(String msg)
        throws IOException {
            // writeBytes keeps only the low byte of each char, so only single-byte text survives
            // intact.
            out.writeBytes(msg + "\r\n");
            out.flush();
        // Returns null if the server closes the stream before sending a reply line.
        return in.readLine();
    }
    
    
    public boolean isOpen() {
        return _isOpen;
    }
    
    
    public void close()
        throws IOException {
        // A second call finds _isOpen false and closes nothing.
        if (isOpen()) {
            _isOpen = false;
            in.close();
            out.close();
	    socket.close();
        }                
    }
    

    public boolean keepAlive() {
	return true;
    }
    
    /**
     * @return the socket associated with this TcpTerminalClient.
     */
    public Socket getSocket() {
	return socket;
    }
}
