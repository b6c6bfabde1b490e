package com.midaza.jdo;

import javax.jdo.JDOUserException;

/**
 * Thrown when an object is already used by the transaction of another persistence manager; that object is the failed object.
 */
public class TransactionConflictException
   extends JDOUserException {

   public TransactionConflictException(String message, Object failed) {
      super(message, failed);
   }
}
