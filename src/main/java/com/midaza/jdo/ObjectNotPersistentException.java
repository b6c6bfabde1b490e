package com.midaza.jdo;

import javax.jdo.JDOUserException;

/**
 * Thrown when an operation needs a persistent object and gets a transient or non-persistence-capable one; the object is the failed object.
 */
public class ObjectNotPersistentException
   extends JDOUserException {

   public ObjectNotPersistentException(String message, Object failed) {
      super(message, failed);
   }
}
