/*
 * Keeps one console for the whole process that writes to a PrintStream and filters messages by a
 * verbose level. The first get call creates the instance, and get(PrintStream) also redirects an
 * existing instance. Leveled messages print when their level is at or below the current level, and
 * separators print from level 1 up.
 */
package com.midaza.tools.util.app;

import java.io.PrintStream;

public class Console {

    private static Console theConsole;
    private static final String separator = "-------------------------------------------------------------------------------";
    private PrintStream out;
    /**
     * Starts at 0, so only level-0 messages print until setVerboseMode raises it.
     */
    private int verboseMode;

    public static Console get() {
        if (theConsole == null) {
            theConsole = new Console(System.out);
        }
        return theConsole;
    }

    public static Console get(PrintStream out) {
        if (theConsole == null) {
            theConsole = new Console(out);
        } else {
            // Redirects the shared instance, so every later caller of get() also writes to the new
            // stream.
            theConsole.out = out;
        }
        return theConsole;
    }

    private Console(PrintStream out) {
        this.out = out;
    }

    public int getVerboseMode() {
        return verboseMode;
    }

    public void setVerboseMode(int verboseMode) {
        this.verboseMode = verboseMode;
    }

    public void println(String msg) {
        out.println(msg);
    }

    public void println(String msg, int messageVerboseMode) {
        if (messageVerboseMode <= verboseMode) {
            println(msg);
        }
    }

    public void print(String msg, int messageVerboseMode) {
        if (messageVerboseMode <= verboseMode) {
            out.print(msg);
        }
    }

    public void print(String msg) {
        out.print(msg);
    }

    /**
     * At exactly the current level only the message prints, and below it only the stack trace
     * prints. With verbose mode 2, level 2 prints the message, level 1 the trace and level 3
     * nothing.
     */
    public void println(Throwable t, int messageVerboseMode) {
        if (messageVerboseMode == verboseMode) {
            println(t.getMessage());
        }
        if (messageVerboseMode < verboseMode) {
            t.printStackTrace(out);
        }
    }

    public void separate() {
        if (verboseMode >= 1) {
            println(separator);
        }
    }

}
