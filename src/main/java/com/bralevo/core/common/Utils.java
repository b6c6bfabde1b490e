/*
 * Thin static pass-throughs to System.arraycopy, to the three standard streams of a Process, and
 * to flushing, closing and PrintStream wrapping of an OutputStream, plus a String copy.
 */
package com.bralevo.core.common;

public final class Utils
{
   public final static void arraycopy(Object src, int src_position, Object dst,
         int dst_position, int length)
   {
      // Overlapping ranges within one array are copied as if through a temporary array.
      System.arraycopy(src, src_position, dst, dst_position, length);
   }

   /**
    * The returned stream feeds the child process's standard input, while getIn returns the child's
    * standard output.
    */
   public static java.io.OutputStream getOut(Process process)
   {
      return process.getOutputStream();
   }

   public static java.io.InputStream getErr(Process process)
   {
      return process.getErrorStream();
   }

   public static java.io.InputStream getIn(Process process)
   {
      return process.getInputStream();
   }

   public static String Copy(String aString)
   {
      // Always yields a distinct String object whose content equals the argument.
      return new String(aString);
   }

   public static java.io.PrintStream createOutputStream(java.io.OutputStream
         theOutputStream)
   {
      return new java.io.PrintStream(theOutputStream);
   }

   public static void flushOutputStream(java.io.OutputStream theOutputStream) throws
         java.io.IOException
   {
      theOutputStream.flush();
   }

   public static void closeOutputStream(java.io.OutputStream theOutputStream) throws
         java.io.IOException
   {
      theOutputStream.close();
   }
}
