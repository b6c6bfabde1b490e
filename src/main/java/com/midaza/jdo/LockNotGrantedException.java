package com.midaza.jdo;

import javax.jdo.JDOUserException;

/**
 * an exception that is thrown when locking an object fails.
 */
public class LockNotGrantedException
   extends JDOUserException {

   /** support for native messages **/
   private NativeErrorInfo nativeErrorInfo;

   /**
    * Creates a new LockNotGrantedException with a detailed message.
    * @param message a detailed message
    */
   public LockNotGrantedException(String message) {
      // Leaves the native error info null.
      super(message);
   }

   /**
    * The failed object is passed to JDOUserException as the object the lock failed on.
    */
   public LockNotGrantedException(String message, Object failed, NativeErrorInfo nativeError) {
      super(message, failed);
      this.nativeErrorInfo = nativeError;
   }

   public NativeErrorInfo getNativeErrorInfo() {
      return nativeErrorInfo;
   }
}
