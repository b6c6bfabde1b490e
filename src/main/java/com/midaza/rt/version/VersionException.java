/*
 * Carries an optional cause in its own field and prints it, under a heading line, after its own
 * stack trace from each printStackTrace variant.
 */
package com.midaza.rt.version;

import java.io.PrintStream;
import java.io.PrintWriter;

public class VersionException extends Exception {

    private Throwable nestedException;

    public VersionException(String event) {
        super(event);
    }

    public VersionException(String event, Throwable t) {
        super(event);
        this.nestedException = t;
    }

    public VersionException(Throwable t) {
        super(t.getMessage());
        this.nestedException = t;
    }

    public void printStackTrace(PrintStream s) {
        // Routes through the PrintWriter overload so the cause is printed too. Flushing rather
        // than closing pushes out the buffered text and leaves s open.
        PrintWriter w = new PrintWriter(s);
        printStackTrace(w);
        w.flush();
    }

    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (nestedException != null) {
            s.println("Stack trace of exception, which was the reason");
            nestedException.printStackTrace(s);
        }
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }
}
