package com.midaza.tools.util.app;

import com.midaza.rt.version.Version;
import com.midaza.rt.version.VersionException;

/**
 * Super class for command line applications.
 * Derived classes which override run() must override getTitle()
 * and should override getVersion()/getCopyright() if they have their
 * own.
 */
public abstract class Application implements Runnable {

    /**
     * Options are consumed by setting their entries to null. Whatever stays non-null counts as
     * unused.
     */
    protected final String[] args;

    /**
     * checkOptions runs inside this constructor, so subclass overrides execute before the subclass
     * fields are initialized. On failure, header and usage are printed and the process exits with
     * status -1.
     */
    protected Application(String[] args) {
        this.args = args;
        if (!checkOptions()) {
            printHeader();
            usage();
            System.exit(-1);
        }
        if (!surpressHeader()) {
            printHeader();
        }
    }

    public abstract void run();

    public abstract String getTitle();

    /**
     * This method should be overriden by classes extending from Application
     * if the command line usage header should not be printed.  This header usually
     * describes which command is being run and its version information.
     *
     * @return true if the method surpresses the header, false if the method
     *         shows the header on the console right before running the command
     */
    protected boolean surpressHeader() {
        return false;
    }

    public String getVersion() {
        try {
            return Version.getVersionInfo().getVersionNumberAsString();
        } catch (VersionException e) {
            return "<version unknown> (" + e.getMessage() + ")";
        }
    }

    public String getCopyright() {
        return "Copyright (C) 1996-2005 Example Software";
    }

    protected void printHeader() {
        Console.get().println("FastObjects " + getTitle() + " Version " + getVersion());
        Console.get().println(getCopyright());
    }

    protected boolean checkOptions() {
        return !hasUnusedArgs();
    }

    /**
     * True while any argument is left unconsumed by hasOption, getOption or getParameter. An empty
     * array yields false.
     */
    protected boolean hasUnusedArgs() {
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) return true;
        }
        return false;
    }

    protected abstract void usage();

    /**
     * Consumes only the first match, so a repeated flag stays and fails checkOptions.
     */
    protected boolean hasOption(String s) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && (args[i].equals("-" + s) || args[i].equals("/" + s))) {
                args[i] = null;
                return true;
            }
        }
        return false;
    }

    protected String getOption(String s, String dflt) {
        // Stops one short of the end, so an option given as the last argument gets no value, stays
        // unconsumed and dflt is returned.
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i] != null && (args[i].equals("-" + s) || args[i].equals("/" + s))) {
                String rc = args[i + 1];
                args[i + 1] = args[i] = null;
                return rc;
            }
        }
        return dflt;
    }

    protected String getParameter() {
        for (int i = 0; i < args.length; i++) {
            // Takes the first entry not starting with - or /. Consumed entries are null and
            // skipped.
            if (args[i] != null && !args[i].startsWith("-") && !args[i].startsWith("/")) {
                String rc = args[i];
                args[i] = null;
                return rc;
            }
        }
        return null;
    }

}
