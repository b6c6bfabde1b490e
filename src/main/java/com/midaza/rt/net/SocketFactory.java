/*
 * Builds client sockets and listening server sockets from a default address plus an optional
 * Properties object whose keys override addresses, ports and socket options. createSocket resolves
 * the endpoint, connects, then applies the options to the connected socket. createServerSocket
 * parses the options into boxed values, with null meaning unset, and hands them to
 * ExtendedServerSocket, which applies them to each accepted connection rather than to the
 * listener. Null properties leave only the defaults.
 */
package com.midaza.rt.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * This class defines factory methods for creating connected sockets
 * and server sockets. The sockets can be configured by providing
 * socket configuration settings as properties.
 */
public class SocketFactory {
    /**
     * createSocket reads host, port, localAddr, localPort and the three options;
     * createServerSocket reads port, bindAddr and the three options, ignoring host, localAddr and
     * localPort.
     */
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    public static final String KEY_LOCAL_ADDR = "localAddr";
    public static final String KEY_LOCAL_PORT = "localPort";
    public static final String KEY_SO_LINGER = "soLinger";
    public static final String KEY_SO_TIMEOUT = "soTimeout";
    public static final String KEY_TCP_NO_DELAY = "tcpNoDelay";
    public static final String KEY_BIND_ADDR = "bindAddr";

    private SocketFactory() {
    }

    /**
     * Create a socket connected to the specified host and port.
     */
    public static Socket createSocket(String defaultHost, int defaultPort,
                                      Properties properties) throws
            UnknownHostException, IOException {
        String host = defaultHost;
        int port = defaultPort;
        InetAddress localAddr = null;
        // A null local address and local port 0 let the Socket constructor choose the local
        // interface and an ephemeral port.
        int localPort = 0;
        if (properties != null) {
            host = properties.getProperty(KEY_HOST, host);
            String portString = properties.getProperty(KEY_PORT, null);
            if (portString != null) {
                port = Integer.parseInt(portString);
            }
            String localAddrString = properties.getProperty(KEY_LOCAL_ADDR, null);
            if (localAddrString != null) {
                localAddr = InetAddress.getByName(localAddrString);
            }
            String localPortString = properties.getProperty(KEY_LOCAL_PORT, null);
            if (localPortString != null) {
                localPort = Integer.parseInt(localPortString);
            }
        }

        // configure and return the socket
        Socket result;
        // Connects right away, so the options below take effect only after connection setup.
        result = new Socket(host, port, localAddr, localPort);

        try {
            if (properties != null) {
                String soLingerString = properties.getProperty(KEY_SO_LINGER, null);
                if (soLingerString != null) {
                    // Any value turns lingering on for that many seconds; no property value turns
                    // it off.
                    result.setSoLinger(true, Integer.parseInt(soLingerString));
                }
                String tcpNoDelayString = properties.getProperty(KEY_TCP_NO_DELAY, null);
                if (tcpNoDelayString != null) {
                    // Only "true" in any letter case enables the option; any other text, e.g.
                    // "yes", disables it.
                    result.setTcpNoDelay(tcpNoDelayString.equalsIgnoreCase("true"));
                }
                String soTimeoutString = properties.getProperty(KEY_SO_TIMEOUT, null);
                if (soTimeoutString != null) {
                    result.setSoTimeout(Integer.parseInt(soTimeoutString));
                }
            }
        } catch (NumberFormatException e) {
            // The socket is already connected, so it is closed before the parse error is rethrown;
            // a bad port earlier needs no cleanup because nothing is open yet.
            result.close();
            throw e;
        }

        return result;
    }

    /**
     * Create a server socket on the specified port.
     */
    public static ServerSocket createServerSocket(int defaultPort,
                                    Properties properties) throws
            IOException {
        int port = defaultPort;
        // Fixed backlog of 50; no property changes it.
        int backlog = 50;
        InetAddress bindAddr = null;
        Integer soLinger = null;
        Boolean tcpNoDelay = null;
        Integer soTimeout = null;
        if (properties != null) {
            String portString = properties.getProperty(KEY_PORT, null);
            if (portString != null) {
                port = Integer.parseInt(portString);
            }

            String bindAddrString = properties.getProperty(KEY_BIND_ADDR, null);
            if (bindAddrString != null) {
                bindAddr = InetAddress.getByName(bindAddrString);
            }

            String soLingerString = properties.getProperty(KEY_SO_LINGER, null);
            if (soLingerString != null) {
                // A non-numeric value throws NumberFormatException here, before any socket exists.
                soLinger = new Integer(soLingerString);
            }

            String tcpNoDelayString = properties.getProperty(KEY_TCP_NO_DELAY, null);
            if (tcpNoDelayString != null) {
                tcpNoDelay = new Boolean(tcpNoDelayString.equalsIgnoreCase("true"));
            }

            String soTimeoutString = properties.getProperty(KEY_SO_TIMEOUT, null);
            if (soTimeoutString != null) {
                soTimeout = new Integer(soTimeoutString);
            }
        }

        return new ExtendedServerSocket(port, backlog, bindAddr,
                                        soLinger, tcpNoDelay, soTimeout);
    }
}
