package com.midaza.jdo;

import javax.jdo.JDOUserException;

/**
 * indicates that a database does not exist.
 */
public class DatabaseNotFoundException
   extends JDOUserException {

   /** support for native messages **/
   private NativeErrorInfo nativeErrorInfo;

   /**
    * Leaves the native error info null.
    */
   public DatabaseNotFoundException(String msg) {
      super(msg);
   }

   /**
    * @param message the detailed message
    * @param nativeError additional error info
    */
   public DatabaseNotFoundException(String message, NativeErrorInfo nativeError) {
      super(message);
      this.nativeErrorInfo = nativeError;
   }

   /**
    * Null unless the two-argument constructor was used.
    */
   public NativeErrorInfo getNativeErrorInfo() {
      return nativeErrorInfo;
   }
}
