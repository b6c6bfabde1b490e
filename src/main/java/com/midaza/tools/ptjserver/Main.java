/*
 * Starts the server. It reads the -conf and -v options, writes default settings into the shared
 * Context, and then reads a configuration file into that Context. Next it sets console verbosity
 * and replaces System.out and System.err with audit event streams that feed one EventLog. It then
 * creates and starts each configured service, attaching the same EventLog to that service's
 * auditing, and exits with -1 if the log counted any errors. Most failures print a "Fatal" line
 * and call System.exit(-1).
 */
package com.midaza.tools.ptjserver;

import com.midaza.rt.service.Service;
import com.midaza.rt.service.ServiceFactory;
import com.midaza.rt.util.audit.AuditEventStream;
import com.midaza.rt.util.audit.AuditEventSupport;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.tools.util.app.Application;
import com.midaza.tools.util.app.Console;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * PTJ server main program. <br>
 */
public class Main extends Application {
// Constants
public final static String     VERSION               = "2.0";
public final static String     SECTION_SERVER        = "ptjserver";
public final static String[]   PATH_SERVER           = { SECTION_SERVER };
public final static String     KEY_VERBOSE_MODE      = "verboseMode";
public final static String     KEY_SERVICES          = "services";
public final static String     KEY_TRACK_TIME        = "trackTime";
public final static String     DEFAULT_CONFIGURATION_FILE = "ptjserver.opt";

// Members
private EventLog               eventLog;
private String                 configurationFile;
private boolean                configFileIsSet;
private int                    verboseLevel;
private Console                console               = Console.get(System.out);

/**
 * Main method.
 */
public static void main(String args[]) {
   new Main(args).run();
}

/**
 * Creates a new <code>Main</code> object and parses the command line arguments.
 */
private Main(String[] args) {
   super(args);
   
   // Falls back to the default file name when no -conf value has been stored.
   if (configurationFile == null) {
      configurationFile = DEFAULT_CONFIGURATION_FILE;
   }
}

/**
 * Parses command line options.
 * 
 * @return indicates whether the passed arguments are valid.
 */
protected boolean checkOptions() {
   // Check arguments
   for (int i = 0; i < args.length; i++) {
      // Options match case-insensitively and unknown arguments are ignored. A -conf with no
      // following argument makes the check fail. Each -v adds one, so "-v -v" gives level 2.
      if (args[i].equalsIgnoreCase("-conf")) {
         // Get configuration file
         if (++i >= args.length)
            return false;
         configurationFile = args[i];
         configFileIsSet = true;
      } else if (args[i].equalsIgnoreCase("-v")) {
         // Set verbose level
         verboseLevel++;
      }
   }
   return true;
}

/* (non-Javadoc)
 * @see com.midaza.tools.util.app.Application#usage()
 */
protected void usage() {
   System.out.println("usage: ptjserver [-conf filename] [-v]");
}

/* (non-Javadoc)
 * @see com.midaza.tools.util.app.Application#getTitle()
 */
public String getTitle() {
   return "Server";
}

/* (non-Javadoc)
 * @see com.midaza.tools.util.app.Application#getVersion()
 */
public String getVersion() {
   return VERSION;
}

/**
 * Sets up a default configuration. Used if no configuration is available.
 */
private boolean setupDefaultConfiguration() {
   final Context context = Context.get();

   try {
      // The level is stored as text, so level 2 becomes "2".
      context.set(PATH_SERVER, KEY_VERBOSE_MODE, "" + verboseLevel);
      context.set(PATH_SERVER, KEY_SERVICES, "mplx");

      String[] servicePath = { KEY_SERVICES, "mplx" };
      context.set(servicePath, "protocols", "pccs, ping");
      context.set(servicePath, "outgoingChannels", "5");
      context.set(servicePath, "incomingChannels", "5");
      context.set(servicePath, "contextService", "LOCAL");
      // With level 2, only the mplx service gets verboseMode 5. Level 3 or more also sets it for
      // the strict2pl concurrency section.
      if (verboseLevel > 1)
         context.set(servicePath, "verboseMode", "5");

      String[] concurrencyPath = { "concurrency", "strict2pl" };
      context.set(concurrencyPath, "timeOut", "300");
      context.set(concurrencyPath, "retry", "5");
      if (verboseLevel > 2)
         context.set(concurrencyPath, "verboseMode", "5");

      return true;

   } catch (ContextException e) {
      // A false result only matters later, when no configuration file is found.
      return false;
   }
}

/**
 * Runs the server.
 */
public void run() {
   boolean trackTime = false;
   String[] services = null;

   // Read configuration file
   try {
      // Defaults are written before the file is read, so they exist even when the file is absent.
      boolean setupDefaultConfiguration = setupDefaultConfiguration();

      try {
         Context.get().read(
         new FileInputStream(configurationFile), configurationFile);

      } catch (FileNotFoundException e) {
         // A missing file named explicitly with -conf is fatal. A missing default file is
         // tolerated as long as the defaults were set.
         if (configFileIsSet) {
            console.println("Fatal: " + configurationFile + " not found", 0);
            System.exit(-1);
         } else if (!setupDefaultConfiguration) {
            console.println("Setting default configuration failed.", 0);
            System.exit(-1);
         }
      }

      // Uses verboseMode from the ptjserver section, else the top-level key (null path), else 0.
      console.setVerboseMode(Context.get().getInteger(PATH_SERVER,
      KEY_VERBOSE_MODE, Context.get().getInteger(null, KEY_VERBOSE_MODE, 0)));
      console.separate();

      trackTime = Context.get().getBoolean(PATH_SERVER, KEY_TRACK_TIME, false);
      // Null when the services key is absent, which startServices treats as fatal.
      services = Context.get().getStrings(PATH_SERVER, KEY_SERVICES, null);

   } catch (Exception e) {
      // Any other failure while reading or querying the configuration ends the process.
      console.println("Fatal " + configurationFile + " " + e.getMessage(), 0);
      System.exit(-1);

   }

   // Setup event log
   eventLog = new EventLog(console, trackTime);
   // From here on, standard output and error are audit event streams with eventLog as their
   // listener.
   AuditEventStream stream = new AuditEventStream("unknown", 1);

   System.setOut(stream);
   stream.addAuditListener(eventLog);
   AuditEventStream errStream = new AuditEventStream("unknown", 2);

   System.setErr(errStream);
   errStream.addAuditListener(eventLog);

   // Start services
   startServices(services);
   // Counts are taken only after every service has been started. Errors end the process with -1;
   // warnings do not.
   int numberOfErrors = eventLog.getNumberOfErrors();
   int numberOfWarnings = eventLog.getNumberOfWarnings();

   console.separate();
   console.println("Server start-up: " + numberOfErrors +
                   " error(s), " + numberOfWarnings + " warning(s)", 1);
   console.separate();
   if (numberOfErrors > 0)
      System.exit(-1);
}

/**
 * Starts the services that are specified in the configuration.
 */
protected void startServices(String[] services) {
   // A null list is fatal, but an empty array simply starts nothing.
   if (services == null) {
      console.println("Fatal: No services specified.", 0);
      System.exit(-1);
   }

   for (int i = 0; i < services.length; i++)
      startService(services[i]);
}

/**
 * Starts the named service.
 */
protected void startService(String name) {
   try {
      Service service = ServiceFactory.create(name);

      // A name the factory cannot resolve stops the whole start-up rather than skipping that
      // service.
      if (service == null) {
         console.println("Fatal: No service for \"" + name + "\" available.", 0);
         System.exit(-1);
      }
      AuditEventSupport auditing = service.getAuditing();

      // Only services that expose auditing report events to the log.
      if (auditing != null)
         auditing.addAuditListener(eventLog);
      service.start();

   } catch (Throwable e) {
      // Catches Throwable, so errors thrown by start() are also reported as fatal.
      console.println("Fatal: Service " + name + " not started: " + e, 0);
      System.exit(-1);
   }
}
}
