package com.midaza.rt.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Wrapper for <code>ServerSocket</code> that adds options to
 * to accepted sockets.
 */
final class ExtendedServerSocket extends ServerSocket {
    private Integer soLinger;
    private Boolean tcpNoDelay;
    private Integer soTimeout;

    /**
     * Create with the specified options.
     */
    public ExtendedServerSocket(int port, int backlog, InetAddress bindAddr,
            Integer soLinger, Boolean tcpNoDelay, Integer soTimeout) throws
            IOException {
        super(port, backlog, bindAddr);
        this.soLinger = soLinger;
        this.tcpNoDelay = tcpNoDelay;
        this.soTimeout = soTimeout;
    }

    /**
     * Accept incoming connection and configure the socket
     * according to the options if they were specified.
     */
    public Socket accept() throws IOException {
        // Each option is applied to every accepted socket; a null option leaves that setting at
        // the platform default.
        Socket socket = super.accept();
        if (soLinger != null) {
            // A non-null value turns linger on, with the value as the timeout in seconds.
            socket.setSoLinger(true, soLinger.intValue());
        }
        if (tcpNoDelay != null) {
            socket.setTcpNoDelay(tcpNoDelay.booleanValue());
        }
        if (soTimeout != null) {
            socket.setSoTimeout(soTimeout.intValue());
        }

        return socket;
    }

    public InetAddress getInetAddress() {
        InetAddress ia = super.getInetAddress();

        if (ia.isAnyLocalAddress()) {
            try {
                ia = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                // keep the wildcard address
            }

        }

        return ia;
    }

}
