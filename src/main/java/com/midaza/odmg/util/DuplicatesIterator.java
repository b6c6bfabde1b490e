package com.midaza.odmg.util;

import java.util.Iterator;

public class DuplicatesIterator extends BooleanIterator {
  
  /**
   * Iterates over the duplicate elements of the source.
   */
  public DuplicatesIterator(Iterator source) {
    
    super(source, null, DONOTHING);
  }
  
  /**
   * Return each object the second time we encounter it.
   */
  Object _next() {
    
    while(i1.hasNext()) {
      
      Object next = i1.next();
      
      Long id = getId(next);
      // Yields an element on the second sighting of its id. Because i2 is null here, that re-mark
      // stores null, so a fourth sighting yields again.
      if(test1AndMark12(id)) 
        return next;
    }
    
    return null;
  }
}
