package com.midaza.jdo;

import javax.jdo.JDOUserException;

/**
 * A user error after which the operation may be tried again, carrying the engine's error chain.
 */
public class UserException
   extends JDOUserException {

   private NativeErrorInfo nativeErrorInfo;

   public UserException(String message, Throwable cause, NativeErrorInfo nativeError) {
      super(message, cause);
      this.nativeErrorInfo = nativeError;
   }

   public NativeErrorInfo getNativeErrorInfo() {
      return nativeErrorInfo;
   }
}
