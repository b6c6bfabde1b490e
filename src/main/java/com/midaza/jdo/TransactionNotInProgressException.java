package com.midaza.jdo;

import javax.jdo.JDOUserException;

/**
 * Thrown when an operation needs an active transaction and none is running.
 */
public class TransactionNotInProgressException
   extends JDOUserException {

   public TransactionNotInProgressException(String message) {
      super(message);
   }
}
