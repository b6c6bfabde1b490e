package com.midaza.tools.ptjserver;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server program as its own process on loopback, with free ports written into a
 * config file, and collects what it prints.
 */
public class ServerProcess implements AutoCloseable {
    public final int ppjcPort = freePort(), pctxPort = freePort(), pmtcPort = freePort();
    public final File dir;
    private Process process;
    private final StringBuffer output = new StringBuffer();

    public ServerProcess() throws IOException {
        dir = Files.createTempDirectory("ptjserver").toFile();
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The config file with the free ports, followed by the given lines. */
    public File config(String... lines) throws IOException {
        File f = new File(dir, "test.opt");
        List<String> all = new ArrayList<>(Arrays.asList(
            "[ppjc]", "port=" + ppjcPort, "bindAddr=127.0.0.1",
            "[pmtc]", "port=" + pmtcPort, "bindAddr=127.0.0.1",
            "[services/pctx]", "port=" + pctxPort, "bindAddr=127.0.0.1",
            "[concurrency/strict2pl]", "timeOut=100", "retry=1"));
        all.addAll(Arrays.asList(lines));
        Files.write(f.toPath(), all);
        return f;
    }

    /**
     * Starts Main with the arguments and -v, and waits for the start-up summary (printed with -v)
     * or the process's end.
     */
    public void start(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        cmd.add("-v");
        process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (output) { output.append(line).append('\n'); output.notifyAll(); }
                }
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 20000;
        synchronized (output) {
            while (output.indexOf("Server start-up") < 0 && process.isAlive() && System.currentTimeMillis() < end)
                output.wait(100);
        }
    }

    /** A client context that names the server's ppjc port, as the server publishes it. */
    public Context clientContext() throws ContextException {
        Context ctx = Context.create();
        ctx.set(new String[] {"transports", "ppjc"}, "host", "127.0.0.1");
        ctx.set(new String[] {"transports", "ppjc"}, "port", Integer.toString(ppjcPort));
        ctx.set(new String[] {"transports", "ppjc"}, "soTimeout", "10000");
        return ctx;
    }

    /** Waits for the process to end and returns its exit code, or -2 on time-out. */
    public int exitCode() throws InterruptedException {
        if (!process.waitFor(20, TimeUnit.SECONDS))
            return -2;
        Thread.sleep(100);
        return process.exitValue();
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    public String output() {
        return output.toString();
    }

    public void close() {
        if (process != null)
            process.destroyForcibly();
    }
}
