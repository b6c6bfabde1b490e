/*
 * Fatal user exception that can carry NativeErrorInfo: the message-only constructor leaves it
 * null, and the three-argument constructor stores it along with the cause.
 */
package com.midaza.jdo;

import javax.jdo.JDOFatalUserException;

public class FatalUserException
   extends JDOFatalUserException {

   /** support for native messages **/
   private NativeErrorInfo nativeErrorInfo;

   public FatalUserException(String message) {
      super(message);
   }

   public FatalUserException(String message, Throwable cause, NativeErrorInfo nativeError) {
      super(message, cause);
      this.nativeErrorInfo = nativeError;
   }

   public NativeErrorInfo getNativeErrorInfo() {
      return nativeErrorInfo;
   }

}
