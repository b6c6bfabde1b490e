/*
 * Runs the server's Main as a separate process through ServerProcess and checks its start-up
 * summary, its fatal exits with code 255, and its listening ports. Each test closes its
 * ServerProcess in try-with-resources, which forcibly ends the process. Config files from config()
 * begin with the loopback ports of ppjc, pmtc and pctx, followed by the test's own section lines.
 */
package com.midaza.tools.ptjserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class MainTest {

    /**
     * No -conf is given and the process runs in a fresh temporary directory, so the server has to
     * fall back on its defaults.
     */
    @Test
    void startsWithDefaultsWhenNoConfigFileIsThere() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            server.start();
            // Passing output() as the message shows everything the server printed whenever an
            // assertion fails.
            assertTrue(server.isAlive(), server.output());
            assertTrue(server.output().contains("Server start-up: 0 error(s), 0 warning(s)"), server.output());
            // the default service mplx with its default protocols
            assertTrue(server.output().contains("Concurrency Control Service"), server.output());
            assertTrue(server.output().contains("PING"), server.output());
        }
    }

    @Test
    void startsWithConfigFileAndPrintsSummaryWithV() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            // The appended [ptjserver] section adds pctx to the services, and its port comes from
            // the [services/pctx] lines that config() writes first.
            File conf = server.config("[ptjserver]", "services=mplx, pctx");
            server.start("-conf", conf.getPath());
            assertTrue(server.isAlive(), server.output());
            assertTrue(server.output().contains("Context service: started on port " + server.pctxPort), server.output());
            assertTrue(server.output().contains("Server start-up: 0 error(s), 0 warning(s)"), server.output());
        }
    }

    @Test
    void missingConfigFileIsFatal() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            // config() is not called here, so the process's working directory is empty and the
            // relative name cannot be found.
            server.start("-conf", "nothere.opt");
            // exitCode gives -2 after 20 seconds, so a server that keeps running fails this check
            // instead of hanging the test.
            assertEquals(255, server.exitCode());
            assertTrue(server.output().contains("Fatal: nothere.opt not found"), server.output());
        }
    }

    @Test
    void unknownServiceIsFatal() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            server.start("-conf", server.config("[ptjserver]", "services=nosuch").getPath());
            assertEquals(255, server.exitCode());
            assertTrue(server.output().contains("Fatal: No service for \"nosuch\" available."), server.output());
        }
    }

    @Test
    void pmtcTransportListensWhenListed() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            server.start("-conf", server.config("[services/mplx]", "transports=ppjc, pmtc").getPath());
            assertTrue(server.isAlive(), server.output());
            // The Socket constructor connects at once, so a port nobody listens on fails the test
            // with an exception before the assertion runs.
            try (Socket s = new Socket("127.0.0.1", server.pmtcPort)) {
                assertTrue(s.isConnected());
            }
            try (Socket s = new Socket("127.0.0.1", server.ppjcPort)) {
                assertTrue(s.isConnected());
            }
        }
    }
}
