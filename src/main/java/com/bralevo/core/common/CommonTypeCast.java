/*
 * Static helpers that convert between wrapper objects and primitives for byte, boolean and double,
 * clone an Object array, and return the raw IEEE 754 bit patterns of float and double values.
 */
package com.bralevo.core.common;

public class CommonTypeCast
{
   /**
    * A null argument throws NullPointerException when it is unboxed.
    */
   public static byte Tobyte(Byte arg)
   {
      return arg.byteValue();
   }

   public static Byte ToJavaLangByte(byte arg)
   {
      return new Byte(arg);
   }

   public static boolean Toboolean(Boolean arg)
   {
      return arg.booleanValue();
   }

   public static Boolean ToJavaLangBoolean(boolean arg)
   {
      return new Boolean(arg);
   }

   public static double Todouble(Double arg)
   {
      return arg.doubleValue();
   }

   public static Double ToJavaLangDouble(double arg)
   {
      return new Double(arg);
   }

   public static Object[] CloneObjectArray(Object[] arg)
   {
      // The clone is shallow: the new array holds the same element references.
      return arg.clone();
   }

   public static int floatToIntBits(float arg)
   {
      return Float.floatToIntBits(arg);
   }

   public static long doubleToLongBits(double arg)
   {
      return Double.doubleToLongBits(arg);
   }
}
