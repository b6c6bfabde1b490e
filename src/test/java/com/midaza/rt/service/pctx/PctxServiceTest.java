/*
 * Starts the server with only the pctx service and a value under app/db, then reaches it in two
 * ways. A TCP terminal sends line commands such as GET, SET, LIST and BYE, and Context.create with
 * a pctx URL reads and writes the same tree. A second server bound to all addresses checks that
 * SHUTDOWN is refused over a non-loopback address. The last test reads a config file through a
 * file URL.
 */
package com.midaza.rt.service.pctx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.midaza.rt.net.ascii.TcpTerminalClient;
import com.midaza.rt.util.context.Context;
import com.midaza.tools.ptjserver.ServerProcess;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The remote context service of the server program. */
class PctxServiceTest {
    static ServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerProcess();
        // name=base under [app/db] is the value the GET and remote-context tests read back.
        server.start("-conf", server.config("[ptjserver]", "services=pctx", "[app/db]", "name=base").getPath());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void terminalGetSetListBye() throws Exception {
        TcpTerminalClient terminal = new TcpTerminalClient(new Socket("127.0.0.1", server.pctxPort));
        // Terminal paths join section parts and the key with backslashes. A missing key answers
        // "NULL", and SET answers "OK".
        assertEquals("base", terminal.send("GET app\\db\\name"));
        assertEquals("NULL", terminal.send("GET app\\db\\missing"));
        assertEquals("OK", terminal.send("SET app\\db\\user admin"));
        assertEquals("admin", terminal.send("GET app\\db\\user"));
        String list = terminal.send("LIST app\\db");
        assertTrue(list.contains("name=base") && list.contains("user=admin"), list);
        // An unknown command is answered with a line starting ERROR, and BYE gives no reply line.
        assertTrue(terminal.send("NOPE").startsWith("ERROR"));
        assertNull(terminal.send("BYE"));
        terminal.close();
    }

    @Test
    void remoteContextReadsAndSetsValues() throws Exception {
        // The pctx URL names host and port. get takes the section path as an array, then the key
        // and a default.
        Context remote = Context.create("pctx://127.0.0.1:" + server.pctxPort);
        assertEquals("base", remote.get(new String[] {"app", "db"}, "name", null));
        remote.set(new String[] {"app", "cache"}, "size", "12");
        // getInteger parses the stored text "12" into 12.
        assertEquals(12, remote.getInteger(new String[] {"app", "cache"}, "size", 0));
        assertEquals("12", remote.getSection(new String[] {"app", "cache"}).getProperty("size"));
        remote.close();
        // another client sees the value
        Context again = Context.create("pctx://127.0.0.1:" + server.pctxPort);
        // The value set through the first client stays on the server and is seen by a new one.
        assertEquals("12", again.get(new String[] {"app", "cache"}, "size", null));
        again.close();
    }

    @Test
    void shutdownIsTakenOnlyFromThisHost() throws Exception {
        // The loop keeps the last non-loopback, non-link-local IPv4 address of this host, and the
        // test is skipped if there is none.
        InetAddress other = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
                    other = a;
        assumeTrue(other != null, "no address besides loopback");
        try (ServerProcess open = new ServerProcess()) {
            open.start("-conf", open.config("[ptjserver]", "services=pctx", "[services/pctx]", "bindAddr=0.0.0.0").getPath());
            TcpTerminalClient remote = new TcpTerminalClient(new Socket(other, open.pctxPort));
            assertTrue(remote.send("SHUTDOWN").startsWith("ERROR"));
            remote.close();
            assertTrue(open.isAlive());
            new TcpTerminalClient(new Socket("127.0.0.1", open.pctxPort)).send("SHUTDOWN");
            assertEquals(0, open.exitCode());
        }
    }

    @Test
    void configReadThroughAFileUrl() throws Exception {
        File f = File.createTempFile("ctx", ".opt");
        Files.write(f.toPath(), Arrays.asList("[a/b]", "key = value ; comment"));
        Context ctx = Context.create("file://LOCAL/" + f.getPath());
        assertEquals("value", ctx.get(new String[] {"a", "b"}, "key", null));
        assertEquals("file", ctx.getURL().getProtocol());
    }
}
