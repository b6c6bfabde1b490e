package com.midaza.rt.net.ascii;

import com.midaza.rt.net.SocketFactory;
import com.midaza.rt.util.resource.PooledThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * Server side of a TCP/IP Terminal based service.
 * Listens to the port specified in the constructor and
 * accepts incoming requests.
 */

public abstract class TcpTerminalServer implements Runnable  {
    
    private final ServerSocket serverSocket;
    private final InetAddress inetAddress;
    /**
     * Client IDs start at 0 and increase by one for each accepted connection. They are handed out
     * under the instance lock.
     */
    private int highestclientID = 0;
    private final synchronized int newclientID() {
        return highestclientID++;
    }

    private boolean running;
    
    /**
     * constructor.
     * 
     * @param port the port to accept connections on.
     */
    protected TcpTerminalServer(int port, Properties properties)
        throws IOException {
	serverSocket = SocketFactory.createServerSocket(port, properties);
	inetAddress = serverSocket.getInetAddress();
    }
    
    
    /**
     * @param in the stream to read the command from.
     * @return The command string, excluding the "\r\n".
     * @exception IOException if an I/O error occurs.
     */
    protected String readCommand(DataInputStream in)
        throws IOException {
        return in.readLine();
    }
    
    
    /**
     * @return the port the service listens to.
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
      * @return the InetAddress the service listens to.
      */
     public InetAddress getInetAddress() {
         return inetAddress;
     }

    /**
     * called when an IOException occured listening to incoming connections.
     * 
     * @param ex the occured IOException.
     */
    protected abstract void handle(IOException ex);


    /**
     * create a Terminal.
     * 
     * @param clientID the client ID.
     * @param peer the address of the connected client.
     */
    protected abstract Terminal createTerminal(int clientID, InetAddress peer);
    
    /**
     * run-level of service dispatcher.
     * Listens to the specified port and starts a Handler on a pooled thread
     * for each incoming connection.
     */
    public void run()  {
	// Loops until shutdown. accept blocks, and each connection runs on its own pooled thread.
	running = true;

	while (isRunning()) {
	    try {
		PooledThread.create().start(new Handler(serverSocket.accept(), newclientID()));
	    } catch (IOException ex)  {
		// shutdown closes the server socket, which makes a blocked accept throw. This check keeps
		// that expected exception away from handle. Other failures are reported and accepting
		// continues.
		if (isRunning())
		    handle(ex);
	    }
	}
    }

    public boolean isRunning() {
	return running;
    }


    public void shutdown() {
	// The flag is cleared before the socket is closed, so run already sees the stop when accept
	// fails.
	running = false;
	try {
	    serverSocket.close();
	}
	catch(IOException exIgnore) {}
    }
    
    
    // inner classes ------------------------------------------------------
    
    private class Handler
        implements Runnable {
        
        private final Socket socket;
        private int clientID;
        
        
        Handler(Socket socket, int clientID) {
            this.socket = socket;
            this.clientID = clientID;
        }
        
        /**
         * Any IOException ends the session silently. The inner finally has already closed the
         * socket.
         */
        public void run() {
            try {
                DataInputStream  in  = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                
                Terminal terminal = createTerminal(clientID, socket.getInetAddress());
                
                try {
                    for (;;) {
                        String msg = readCommand(in);
                        // A null line means the peer closed the connection.
                        if (msg == null) return; // termination happened
                        
                        // send runs before the isOpen check. A terminal closed by this request,
                        // such as by BYE, gets no reply written. A null reply from an open
                        // terminal goes out as "null".
                        String reply = terminal.send(msg) + "\r\n";
                        if (!terminal.isOpen())
                            return;
                        
                        out.writeBytes(reply);
                        out.flush();

			// A terminal that does not keep alive gets exactly one reply per connection.
			if (!terminal.keepAlive())
			    break;
                    }

		    terminal.close();
                }
                finally {
                    // Runs on every exit path, including returns and IOExceptions. It closes the
                    // terminal only if still open, and always closes the socket.
                    if (terminal.isOpen())
		    	terminal.close();
                    socket.close();
                }
            }
            catch (IOException ignore) {
                // terminated
            }
        }
    }
}
