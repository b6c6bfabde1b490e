/*
 * Holds one RuntimeException so that checked and unchecked throwables can be stored and rethrown
 * the same way. Static helpers turn collections of throwables or wrappers into arrays and unwrap
 * reflective invocation exceptions down to their cause.
 */
package com.bralevo.core.common;

/**
 * Runtime exception wrapper class.
 */
public final class ExceptionWrapper
{
   private RuntimeException del;

   public ExceptionWrapper(RuntimeException ex)
   {
      del = ex;
   }

   /**
    * A checked throwable is replaced by a new RuntimeException that carries only its message, so
    * its type, stack trace and cause are lost.
    */
   public ExceptionWrapper(Throwable ex)
   {
      if (ex instanceof RuntimeException)
         del = (RuntimeException) ex;
      else
         del = new RuntimeException(ex.getMessage());
   }

   /**
    * The RuntimeException return type lets a caller write throw wrapper.Throw(), but the method
    * itself never returns normally.
    */
   public RuntimeException Throw()
   {
      throw del;
   }

   public RuntimeException get()
   {
      return del;
   }

   public static Throwable[] cvt2Array(java.util.Collection throwables)
   {
      Throwable[] result = new Throwable[throwables.size()];
      throwables.toArray(result);
      return result;
   }

   /**
    * Every element must be an ExceptionWrapper; any other element makes the cast throw
    * ClassCastException.
    */
   public static Throwable[] unwrap2Array(java.util.Collection throwables)
   {
      Object[] tempArray = throwables.toArray();
      Throwable[] result = new Throwable[tempArray.length];
      for (int i = 0; i < result.length; i++)
         result[i] = ((ExceptionWrapper) tempArray[i]).del;
      return result;
   }

   public static Throwable[] cvt2Array(Throwable ex)
   {
      Throwable[] result = new Throwable[1];
      result[0] = ex;
      return result;
   }

   public static boolean isInvocationTarget(Throwable arg)
   {
      return (arg instanceof java.lang.reflect.InvocationTargetException);
   }

   /**
    * Unwraps nested InvocationTargetExceptions recursively, so a chain of two wrapping an
    * IOException yields the IOException. A wrapper whose target is null is returned as is.
    */
   public static Throwable findCause(Throwable arg)
   {
      if (isInvocationTarget(arg)) {
         Throwable ex2 = ((java.lang.reflect.InvocationTargetException) arg).getTargetException();
         if (ex2 != null)
            return findCause(ex2);
      }
      return arg;
   }

   public static String getMessage(Throwable arg)
   {
      return arg.getMessage();
   }

}
