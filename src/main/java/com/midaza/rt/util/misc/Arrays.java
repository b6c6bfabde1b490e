package com.midaza.rt.util.misc;

/**
 * The array helpers the runtime uses, handed on to java.util.Arrays.
 */
public final class Arrays
{
   private Arrays()
   {
   }

   public static void fill(Object[] a, Object val)
   {
      java.util.Arrays.fill(a, val);
   }

   /**
    * Two arrays are equal when both are null, or when they have the same length and equal
    * elements at each index.
    */
   public static boolean equals(Object[] a, Object[] a2)
   {
      return java.util.Arrays.equals(a, a2);
   }
}
