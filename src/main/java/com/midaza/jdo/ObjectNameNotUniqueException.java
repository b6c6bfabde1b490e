package com.midaza.jdo;

import javax.jdo.JDOUserException;

/**
 * Thrown when the name is already bound to an object.
 */
public class ObjectNameNotUniqueException
   extends JDOUserException {

   public ObjectNameNotUniqueException(String message) {
      super(message);
   }
}
