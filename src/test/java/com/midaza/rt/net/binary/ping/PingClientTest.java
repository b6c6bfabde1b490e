/*
 * Starts the server program with the ServerProcess default config, connects a binary Connection
 * and checks that PingClient.send returns the payload length for 5 and 1000 bytes. The connection
 * is closed in finally, before try-with-resources closes the server.
 */
package com.midaza.rt.net.binary.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midaza.rt.net.binary.Connection;
import com.midaza.tools.ptjserver.ServerProcess;
import org.junit.jupiter.api.Test;

class PingClientTest {

    @Test
    void pingReturnsThePayloadLength() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            server.start("-conf", server.config().getPath());
            Connection connection = Connection.connect(server.clientContext());
            try {
                PingClient ping = new PingClient(connection);
                assertEquals(5, ping.send(new byte[] {1, 2, 3, 4, 5}));
                assertEquals(1000, ping.send(new byte[1000]));
            } finally {
                connection.close();
            }
        }
    }
}
