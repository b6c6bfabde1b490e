package com.midaza.jdo;

import javax.jdo.JDOUserException;

/**
 * Thrown when no object is bound to the name.
 */
public class ObjectNameNotFoundException
   extends JDOUserException {

   public ObjectNameNotFoundException(String message) {
      super(message);
   }
}
