/*
 * Runs the amts program's main against a local HTTP server on a free port, with System.out
 * redirected into a buffer so that each test can read the lines the program prints. Setup starts
 * the server and then swaps the stream; teardown restores System.out and then stops the server.
 * Each input report is a JSON file written into a temporary directory, and its path is the
 * program's last argument.
 */
package com.id.gemtex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.rest.RestServer;

/**
 * The amts program against the REST service stand-in on loopback, which refuses every licence.
 */
class AmtsTest {

    @TempDir
    Path dir;

    private HttpServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system choose a free port; the tests read the real host and port back
        // from getAddress() when they build the arguments.
        server = RestServer.start(0);
        systemOut = System.out;
        // Autoflush and UTF-8 make sure that out.toString(UTF_8) already holds every printed line
        // when the assertions run.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        System.setOut(systemOut);
        server.stop(0);
    }

    @Test
    void loginIsRefusedForTheLicence() throws IOException {
        Path input = Files.writeString(dir.resolve("report.json"), "{\"diagnosen\": ["
                + "{\"text\": \"Diabetes\", \"id\": \"d1\"},"
                + "{\"text\": \"Asthma\", \"id\": \"d2\", \"isOld\": true},"
                + "{\"text\": \"Gicht\", \"id\": \"d3\", \"isFamily\": true}],"
                + "\"medikationen\": [{\"text\": \"Metformin 500\", \"active_substance\": \"Metformin\", \"id\": \"m1\"}]}");
        // The arguments are the protocol, host, port and input file, in that order.
        String[] args = {"http", server.getAddress().getHostString(), String.valueOf(server.getAddress().getPort()),
                input.toString()};

        IOException e = assertThrows(IOException.class, () -> amts.main(args));
        assertEquals("Service 'med.Plausi' refused: Not logged in", e.getMessage());
        String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
        assertEquals("Login refused: the licence is not accepted", lines[0]);
        // The second printed line holds only Diabetes and Metformin: Asthma (isOld) and Gicht
        // (isFamily) are left out, and the medication is named by its active_substance rather than
        // by its text "Metformin 500". Each entry has the form "T|" + name + ";".
        assertEquals("T|Diabetes;T|Metformin;", lines[1]);
        // The refusal ends the run before an output file named after the input, here
        // report_out.json, is written.
        assertFalse(Files.exists(dir.resolve("report_out.json")));
    }

    @Test
    void aReportWithoutMedicationsSendsItsDiagnoses() throws IOException {
        Path input = Files.writeString(dir.resolve("report.json"), "{\"diagnosen\": [{\"text\": \"Diabetes\", \"id\": \"d1\"}]}");
        String[] args = {"http", server.getAddress().getHostString(), String.valueOf(server.getAddress().getPort()),
                input.toString()};

        IOException e = assertThrows(IOException.class, () -> amts.main(args));
        assertEquals("Service 'med.Plausi' refused: Not logged in", e.getMessage());
        assertEquals("T|Diabetes;", out.toString(StandardCharsets.UTF_8).split("\n")[1]);
    }

    @Test
    void printsUsageWithoutInput() throws IOException {
        // With only two of the four arguments, main prints its usage and returns normally instead
        // of throwing.
        amts.main(new String[] {"http", "localhost"});
        assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("com.id.gemtex.amts <protocol>"));
    }
}
