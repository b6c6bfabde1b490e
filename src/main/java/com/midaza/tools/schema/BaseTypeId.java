package com.midaza.tools.schema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

/**
 * Base type identifier definitions.
 */
public abstract class BaseTypeId {
// Constants
/** Unknown base type. */
public static final int UNKNOWN          = 0;

/** Minimum base type value. */
public static final int MIN_VALUE        = 1;

/** Character type flag. */
public static final int CHAR             = 1;

/** Short integer type flag. */
public static final int SHORT            = 2;

/** Integer type flag. */
public static final int LONG             = 3;

/** Double type flag. */
public static final int DOUBLE           = 4;

/** Floating-point type flag. */
public static final int FLOAT            = 5;

/** Two bytes integer type flag. */
public static final int WORD             = 6;

/** Four bytes integer type flag. */
public static final int DWORD            = 7;

/** Four bytes integer type flag. */
public static final int INT              = 8;

/** Four bytes unsigned Integer. */
public static final int UNSIGNED         = 9;

/** Enumeration type flag. */
public static final int ENUM             = 10;

/** One byte. */
public static final int BYTE             = 11;

/** String type flag. */
public static final int STRING           = 12;

/** Time and Date type flag. */
public static final int DATE             = 13;

/** Time type flag. */
public static final int TIME             = 14;

/** Block identifier type flag. */
public static final int BLOCK_ID         = 15;

/** ObjectId type flag. */
public static final int OBJECT_ID        = 16;

/** Dictionary reg type flag. */
public static final int DICTIONARY_REG   = 17;

/** Reference type flag. */
public static final int REFERENCE        = 18;

/** BLOB type flag for Java standard. */
public static final int BLOB             = 19;

/** DateTime type flag. */
public static final int DATE_TIME        = 20;

/** i-string type flag. */
public static final int I_STRING         = 21;

/** case-insensitive i-string type flag. */
public static final int CASE_I_STRING    = 22;

/** ODMG Date type flag. */
public static final int ODMG_DATE        = 23;

/** ODMG Time type flag. */
public static final int ODMG_TIME        = 24;

/** ODMG Timestamp type flag. */
public static final int ODMG_TIMESTAMP   = 25;

/** ODMG Interval type flag. */
public static final int ODMG_INTERVAL    = 26;

/** Integer type always mapped to Java long. */
public static final int INT64            = 27;

/** Boolean. */
public static final int BOOLEAN          = 28;

/** Null character. */
public static final int NULL_CHAR        = 29;

/** Null byte. */
public static final int NULL_UCHAR       = 30;

/** Null short. */
public static final int NULL_SHORT       = 31;

/** Null word. */
public static final int NULL_USHORT      = 32;

/** Null int. */
public static final int NULL_INT         = 33;

/** Null unsigned. */
public static final int NULL_UNSIGNED    = 34;

/** Null int. */
public static final int NULL_LONG        = 35;

/** Null dword. */
public static final int NULL_ULONG       = 36;

/** Null float. */
public static final int NULL_FLOAT       = 37;

/** Null double. */
public static final int NULL_DOUBLE      = 38;

/** Null int64. */
public static final int NULL_INT64       = 39;

/** Sealed object. */
public static final int SEAL             = 40;

/** Nullable DateTime. */
public static final int DATE_TIME_N      = 41;

/** Timespan type flag. */
public static final int TIMESPAN_T       = 42;

/** An integer in most significant byte order (MSB). */
public static final int O_8B             = 43;

/** An unsigned integer in MSB format. */
public static final int O_U8B            = 44;

/** A nullable integer in MSB format. */
public static final int NULL_8B          = 45;

/** A nullable unsigned integer in MSB format. */
public static final int NULL_U8B         = 46;

/** Maximum base type value. */
public static final int MAX_VALUE        = 46;

/*===========================================================================*
 * SERVICE METHODS
 *===========================================================================*/

/**
 * Gets the base type Ids of a Java Class
 */
public static final int getBaseTypeId(
String className,
boolean nullable,
boolean useInt64) {
   // Primitive and wrapper names share a branch. The nullable id is only chosen for the wrapper
   // name with nullable set. For example, ("java.lang.Short", true) gives NULL_SHORT, while
   // ("short", true) gives SHORT. A null className throws NullPointerException.
   if (    (className.equals("boolean")) ||
           (className.equals("java.lang.Boolean")) ) {
      return BOOLEAN;
   } else if (
      (className.equals("char")) ||
      (className.equals("java.lang.Character")) ) {
      // is the char unsigned or signed ?
      if (nullable && className.equals("java.lang.Character")) {
         // Java char is mapped to the two-byte WORD id, or NULL_USHORT when nullable.
         return NULL_USHORT;
      } else {
         return WORD;
      }
   } else if (    (className.equals("byte")) ||
                  (className.equals("java.lang.Byte")) ) {
      if (nullable && className.equals("java.lang.Byte")) {
         // Java byte is mapped to the CHAR id, or NULL_CHAR when nullable.
         return NULL_CHAR;
      } else {
         return CHAR;
      }
   } else if (    (className.equals("short")) ||
                  (className.equals("java.lang.Short")) ) {
      if (nullable && className.equals("java.lang.Short")) {
         return NULL_SHORT;
      } else {
         return SHORT;
      }
   } else if (    (className.equals("int")) ||
                  (className.equals("java.lang.Integer")) ) {
      // With useInt64, int maps to INT and NULL_INT. Without it, int maps to LONG and NULL_LONG.
      if (useInt64) {
         if (nullable && className.equals("java.lang.Integer")) {
            return NULL_INT;
         } else {
            return INT;
         }
      } else {
         if (nullable && className.equals("java.lang.Integer")) {
            return NULL_LONG;
         } else {
            return LONG;
         }
      }
   } else if (    (className.equals("long")) ||
                  (className.equals("java.lang.Long")) ) {
      // With useInt64, long maps to INT64 and NULL_INT64. Without it, long maps to the MSB-order
      // O_8B and NULL_8B.
      if (useInt64) {
         if (nullable && className.equals("java.lang.Long")) {
            return NULL_INT64;
         } else {
            return INT64;
         }
      } else {
         if (nullable && className.equals("java.lang.Long")) {
            return NULL_8B;
         } else {
            return O_8B;
         }
      }
   } else if (    (className.equals("float")) ||
                  (className.equals("java.lang.Float")) ) {
      if (nullable && className.equals("java.lang.Float")) {
         return NULL_FLOAT;
      } else {
         return FLOAT;
      }
   } else if (    (className.equals("double")) ||
                  (className.equals("java.lang.Double")) ) {
      if (nullable && className.equals("java.lang.Double")) {
         return NULL_DOUBLE;
      } else {
         return DOUBLE;
      }
   } else if (    (className.equals("java.lang.String")) ) {
      return STRING;
   } else if (
      (className.equals("java.util.Date"))) {
      // java.util.Date carries date and time, so it maps to DATE_TIME, not DATE.
      return DATE_TIME;
   } else if (className.equals("com.midaza.jdo.Date")) {
         // The jdo Date and Time classes have no nullable variant; nullable is ignored here.
         return DATE;
   } else if (className.equals("com.midaza.jdo.Time")) {
         return TIME;
   } else if (className.equals("COM.POET.odmg.Blob") ||
                  className.equals("com.midaza.odmg.Blob") ||
                  className.equals("com.midaza.jdo.Blob") ) {
      return BLOB;
   } else if (className.equals("com.midaza.rt.util.BlockId")) {
      return BLOCK_ID;
   } else if (className.equals("com.midaza.rt.util.ObjectId")) {
      return OBJECT_ID;
   } else if (className.equals("com.midaza.rt.util.DictionaryReg")) {
      return DICTIONARY_REG;
   } else if (className.equals("com.midaza.rt.util.Reference")) {
      return REFERENCE;
   } else if (className.equals("com.midaza.rt.util.ODMGInterval")) {
      return ODMG_INTERVAL;
   } else if (className.equals(BigDecimal.class.getName())) {
      return STRING;
   } else if (className.equals(BigInteger.class.getName())) {
      return STRING;
   } else if (className.equals(Locale.class.getName())) {
      return STRING;
   } else {
      // Any unmatched name, including arrays and user classes, yields UNKNOWN (0), which lies
      // below MIN_VALUE.
      return UNKNOWN;
   }
}

}
