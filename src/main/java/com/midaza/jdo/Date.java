/*
 * Holds a calendar date as year, zero-based month (0 to 11) and day of month (1 to 31), converting
 * to and from java.util.Date through its year-minus-1900 API.
 */
package com.midaza.jdo;

import java.io.Serializable;

public final class Date implements Cloneable, Serializable {

   private int year;
   private int month;
   private int date;

   public Date(int year, int month, int date) {
      // Rejects year 0 and out-of-range months or days, but does not check the day against the
      // month's length.
      if ((year == 0) || (month < 0) || (month > 11) || (date < 1) || (date > 31)) {
         throw new IllegalArgumentException();
      }
      this.year = year;
      this.month = month;
      this.date = date;
   }

   /**
    * Adds 1900 to the year offset and keeps the zero-based month; the range checks of the other
    * constructor are not applied.
    */
   public Date(java.util.Date date) {
      this.year = date.getYear() + 1900;
      this.month = date.getMonth();
      this.date = date.getDate();
   }

   public Object clone() {
      Object clone = null;
      try {
         clone = super.clone();
      }
      catch (CloneNotSupportedException e) {
         // Never occur, since the class itself can clone.
      }
      return clone;
   }

   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof Date)) {
         return false;
      }
      Date dateObj = (Date)obj;
      return ((dateObj.year == year) && (dateObj.month == month) && (dateObj.date == date));
   }

   public int getDate() {
      return date;
   }

   public int getMonth() {
      return month;
   }

   public int getYear() {
      return year;
   }

   public int hashCode() {
      // Year 1, month 2, date 3 gives 512 + 64 + 3 = 579.
      return (year << 9) + (month << 5) + date;
   }

   public java.util.Date toDate() {
      // Reverses the 1900 offset and builds midnight through the deprecated constructor.
      return new java.util.Date(year - 1900, month, date, 0, 0, 0);
   }

   /**
    * Prints a one-based month and pads month and day to two digits: year 7, month 0, date 5 gives
    * 7-01-05.
    */
   public String toString() {
      return new StringBuffer().append(year).append("-").append(
         month < 9 ? "0" + (month + 1) : String.valueOf(month + 1)).append("-").append(
         date < 10 ? "0" + date : String.valueOf(date)).toString();
   }
}
