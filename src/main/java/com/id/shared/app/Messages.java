/*
 * Supplies fixed German error texts for the numeric codes 1 to 21, and the code-0 text for any
 * other number. Also holds the verbosity level values, a date pattern and property key names as
 * constants.
 */
package com.id.shared.app;

import com.id.shared.FileProperties;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

public class Messages {
  /**
   * Read per instance from the current FileProperties under the key in VeboseLevel. That static
   * constant is initialised before any instance exists, so its later declaration does no harm.
   */
  private int verbose_level = FileProperties.current()
          .getIntProperty(VeboseLevel);
  /**
   * Values for the verbosity setting, numbered 0 to 3.
   */
  public static final int vNoInfoLevel = 0;
  public static final int vInitLevel = 1;
  public static final int vTraceLevel = 2;
  public static final int vInfoLevel = 3;
  /**
   * Public and not final, so callers can replace this pattern at run time.
   */
  public static String dateFormat = "dd.MM.yyyy HH.mm.ss";
  public static final String propertiesFileName = "diacos.properties";
  /**
   * Key under which the verbosity level is read into verbose_level.
   */
  public static final String VeboseLevel = "Verbosity";
  public static final String DateTimeFormat = "DateTimeFormat";
  private static boolean isInitialised = false;
  public static final boolean messageOn = true;
  private static PrintStream out = System.out;

  public static final void doInitialisation() {
    Properties p = null;
    String fn = null;
    InputStream is = null;
  }

  /**
   * Reports the static flag, which starts as false.
   */
  public static final boolean isInitialised() {
    return isInitialised;
  }

  public static String get(int m) {

    // Default for any code without a case below, including 0, negative numbers and numbers above
    // 21.
    String s = "FEHLER 0000: unbekannter Fehler";

    // Each text starts with its own code padded to four digits, so get(7) starts with FEHLER 0007.
    switch (m) {

      case 1:
        s = "FEHLER 0001: allgemeiner Datenbankfehler";
        break;
      case 2:
        s = "FEHLER 0002: <update> Fehler beim Aktualisieren des Eintrages. Eintrag wird bereits verändert oder befindet sich im Zugriff.";
        break;
      case 3:
        s = "FEHLER 0003: <search> Fehler beim Zusammenstellen der Informationen";
        break;
      case 4:
        s = "FEHLER 0004: <getcount> Fehler beim Ermitteln der Anzahl von Untereinträgen";
        break;
      case 5:
        s = "FEHLER 0005: <open> ODMGException in ClassManager.open()";
        break;
      case 6:
        s = "FEHLER 0006: <close> ODMGException in ClassManager.close()";
        break;
      case 7:
        s = "FEHLER 0007: <startTranscation> Transaktion bereits geöffnet";
        break;
      case 8:
        s = "FEHLER 0008: <startTransaction> Datenbank nicht geoeffnet!";
        break;
      case 9:
        s = "FEHLER 0009: <commitTranscation> Transaction konnte nicht beendet werden";
        break;
      case 10:
        s = "FEHLER 0010: <commitTransaction> Transaction nicht geoeffnet!";
        break;
      case 11:
        s = "FEHLER 0011: <abortTranscation> Transaction konnte nicht abgebrochen werden";
        break;
      case 12:
        s = "FEHLER 0012: <abortTransaction> Transaction nicht geoeffnet!";
        break;
      case 13:
        s = "FEHLER 0013: <lock> Eintrag wird gerade bearbeitet!";
        break;
      case 14:
        s = "FEHLER 0014: <joinTranscation> Transaction konnte nicht mit ausfuehrenden Thread verbunden werden";
        break;
      case 15:
        s = "FEHLER 0015: <joinTransaction> Transaction nicht geoeffnet!";
        break;
      case 16:
        s = "FEHLER 0016: <leaveTranscation> Transaction konnte nicht vom ausfuehrenden Thread geloesst werden";
        break;
      case 17:
        s = "FEHLER 0017: <leaveTransaction> Transaction nicht geoeffnet!";
        break;
      case 18:
        s = "FEHLER 0018: <bind> Transaction nicht geoeffnet!";
        break;
      case 19:
        s = "FEHLER 0019: <delete> Fehler beim Löschen des Eintrages. Eintrag wird bereits verändert oder befindet sich im Zugriff.";
        break;
      case 20:
        s = "FEHLER 0020: <open> Kein Datenbankname angegeben.";
        break;
      case 21:
        s = "FEHLER 0021: <bind> Objekt mit diesem Namen existiert bereits!";
        break;
    }
    return s;
  }

    public static String get(int number, Exception e) {
        // Adds the exception message on a new line: get(21, e) gives the code-21 text, a newline
        // and e's message. A null message shows as null, and a null e throws a
        // NullPointerException.
        return get(number) + "\n" + e.getMessage();
    }
}
