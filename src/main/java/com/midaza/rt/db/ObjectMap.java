package com.midaza.rt.db;

import java.util.Iterator;

/**
 * This interface represents a collection of objects that are indexed by their
 * oids or states.
 */

public interface ObjectMap {

  // returns object identified by oid
  // null if there is no valid object present
  
  public LocalStateManager get(Identifiable oid);

  // places an object into the collection.
  // replaces anything there already.

  public void put(LocalStateManager state);

  // ensures that an object with the supplied oid is not
  // in the collection.

  public void drop(Identifiable oid);

  // removes all objects from the map.

  public void clear();

  // provides for traversal of objects in map.
  // This iterator should not be used for any operation
  // involving the removal of an object from the map.

  public Iterator iterator();

}
