/*
 * Holds a time of day as three int fields that the constructor checks and sets once. Equality
 * compares all three, and the hash is the same triple packed into seconds since midnight.
 */
package com.midaza.jdo;

import java.io.Serializable;

/**
 * A time of day with hours 0..23, minutes 0..59 and seconds 0..59; the counterpart of {@link Date}
 * for the time part.
 */
public final class Time implements Serializable {

   private int hours;
   private int minutes;
   private int seconds;

   public Time(int hours, int minutes, int seconds) {
      // Any out-of-range part throws before a field is set, so no instance ever holds, for
      // example, 24:00:00.
      if ((hours < 0) || (hours > 23) || (minutes < 0) || (minutes > 59) || (seconds < 0) || (seconds > 59)) {
         throw new IllegalArgumentException();
      }
      this.hours = hours;
      this.minutes = minutes;
      this.seconds = seconds;
   }

   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof Time)) {
         return false;
      }
      Time timeObj = (Time)obj;
      return ((timeObj.hours == hours) && (timeObj.minutes == minutes) && (timeObj.seconds == seconds));
   }

   public int getHours() {
      return hours;
   }

   public int getMinutes() {
      return minutes;
   }

   public int getSeconds() {
      return seconds;
   }

   public int hashCode() {
      // Seconds since midnight: 01:02:03 gives (1*60+2)*60+3 = 3723, so distinct times hash
      // distinctly within 0..86399.
      return (hours * 60 + minutes) * 60 + seconds;
   }

   /**
    * Each part is zero-padded to two digits.
    */
   public String toString() {
      // Example: 9, 5, 30 gives "09:05:30".
      return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":"
         + (seconds < 10 ? "0" : "") + seconds;
   }
}
