package com.midaza.rt.util.misc;

import java.util.List;
import java.util.Map;

/**
 * The collection helpers the runtime uses, handed on to java.util.Collections.
 */
public final class Collections
{
   private Collections()
   {
   }

   /**
    * Sorts the list in place; the sort is stable.
    */
   public static void sort(List list, Comparator c)
   {
      java.util.Collections.sort(list, c);
   }

   public static Map synchronizedMap(Map m)
   {
      return java.util.Collections.synchronizedMap(m);
   }
}
