package com.midaza.tools.ptjserver;

import com.midaza.rt.util.audit.AuditEvent;
import com.midaza.rt.util.audit.AuditListener;
import com.midaza.tools.util.app.Console;

import java.util.Date;

/**
 * An audit listener that logs event to a console.
 */
public class EventLog implements AuditListener {
// Members
private int      infos;
private int      warnings;
private int      errors;
private boolean  trackTime;
private long     startTime;
private Console  console;

/**
 * Creates a new <code>EventLog</code> object.
 */
public EventLog(Console console, boolean trackTime) {
   this.console = console;
   this.trackTime = trackTime;
   if (trackTime) {
      console.println("Event log started on " + new Date());
      // startTime is only set when tracking time; otherwise it stays 0 and is never read.
      startTime = System.currentTimeMillis();
   }
}

/**
 * Logs informational message.
 */
public void info(AuditEvent event) {
   infos++;
   log(event);
}

/**
 * Logs warning message.
 */
public void warning(AuditEvent event) {
   warnings++;
   log(event);
}

/**
 * Logs error message.
 */
public void error(AuditEvent event) {
   errors++;
   log(event);
}

/**
 * Logs fatal error message and terminates the process.
 */
public void fatal(AuditEvent event) {
   // A fatal event is logged but not counted, and the process exits with -1 before returning.
   log(event);
   System.exit(-1);
}

/**
 * Gets the number of received information messages.
 */
public int getNumberOfInfos() {
   return infos;
}

/**
 * Gets the number of received warnings.
 */
public int getNumberOfWarnings() {
   return warnings;
}

/**
 * gets the number of received errors.
 */
public int getNumberOfErrors() {
   return errors;
}

/**
 * Logs audit event.
 */
private void log(AuditEvent event) {
   // The elapsed time is measured from construction of this log, not from the event itself.
   if (trackTime)
      console.println(event.toString() + " <" +
                       formatMillis(System.currentTimeMillis() - startTime) + ">", 0);
   else
      console.println(event.toString(), 0);
}

/**
 * Converts milliseconds in string representation.
 */
private static String formatMillis(long millis) {
   String result = "";

   // Strict > keeps exactly one hour in minutes: 3,600,000 ms formats as "60 m 0.0 s". 3,725,500
   // ms formats as "1 h 2 m 5.5 s".
   if (millis > 60L * 60L * 1000L) {
      long hours = millis / (60L * 60L * 1000L);
      result = result + Long.toString(hours) + " h ";
      millis -= hours * 60L * 60L * 1000L;
   }
   if (millis > 60L * 1000L) {
      long minutes = millis / (60L * 1000L);
      result = result + Long.toString(minutes) + " m ";
      millis -= minutes * 60L * 1000L;
   }
   // Seconds keep their fraction as a float, so 500 ms gives "0.5 s".
   return result + Float.toString((float) millis / 1000) + " s";
}

}
