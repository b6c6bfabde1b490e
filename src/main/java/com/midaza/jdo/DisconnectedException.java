package com.midaza.jdo;

import javax.jdo.JDOUserException;

/**
 * thrown when the application tries to perform operations
 * that have a tight dependency to an underlying PersistenceManager
 * although the database session is not currently connected.
 */
public class DisconnectedException
   extends JDOUserException {

   /** support for native messages **/
   private NativeErrorInfo nativeErrorInfo;

   /**
    * The native error info stays null with this constructor and the next one.
    */
   public DisconnectedException(String msg) {
      super(msg);
   }
   
   public DisconnectedException(String msg, Throwable cause) {
      super(msg, cause);
   }
   
   /**
    * @param s the reason.
    * @param cause a nested exception
    * @param nativeError additional error info
    */
   public DisconnectedException(String s,
                                Throwable cause,
                                NativeErrorInfo nativeError) {
      super(s, cause);
      this.nativeErrorInfo = nativeError;
   }

   /**
    * Null unless the three-argument constructor was used.
    */
   public NativeErrorInfo getNativeErrorInfo() {
      return nativeErrorInfo;
   }
}
