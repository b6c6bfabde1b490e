package com.midaza.jdo;

import com.midaza.rt.db.LargeCollection;

/**
 * Static helpers for persistent collections; the class cannot be instantiated.
 */
public class Collections {

   private Collections() {
      super();
   }

   /**
    * Only a LargeCollection supports this; any other type throws UnsupportedOperationException.
    */
   public static int indexOf(Object coll, Object id) {
      if (coll instanceof LargeCollection) {
         return ((LargeCollection)coll).indexOfWithId(id);
      }
      else {
         throw new UnsupportedOperationException(
            "indexOf not supported for class " + coll.getClass().getName()
         );
      }
   }

   /**
    * Sets the read-ahead behavior of a persistent large collection.
    * Objects that are not large collections are ignored.
    *
    * @param coll the persistent collection whose read-ahead behavior gets set.
    *
    * @param behavior the new read-ahead behavior.
    */
   public static void setPreFetch(Object coll, int behavior) {
      // Anything other than a LargeCollection is silently ignored.
      if (coll instanceof LargeCollection) {
         ((LargeCollection)coll).setPreFetch(behavior);
      }
   }

}
