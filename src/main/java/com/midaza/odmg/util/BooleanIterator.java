package com.midaza.odmg.util;

import com.midaza.jdo.ObjectIds;
import com.midaza.odmg.Extent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.jdo.spi.PersistenceCapable;

/**
 * Base class for iterators that combine up to two sources through an id-to-marker map. The markers
 * stored are the source iterators themselves, compared by identity.
 */
public abstract class BooleanIterator implements Iterator {

  /** Source iterators. */
  protected Iterator i1;
  protected Iterator i2;
  
  /** Mark by id table */
  protected HashMap map;
  
  /** Assume we can't get a null here. */
  private Object current = initialize;
  
  /** We have different strategies depending on initial and number of next stages */
  static final short NOMAP = -1;
  static final short DONOTHING = 0;

  static final short SORT = 1;
  static final short SUM = 2;

  /** 
   * Unique marker values for the iteration state.
   */
  protected final static Object fetchNext = new Object();
  /**
   * current starts as initialize (run _init), fetchNext means compute the next element, and null
   * means exhausted. A null result therefore always ends the iteration.
   */
  protected final static Object initialize = new Object();
  
  /**
   * The dummy iterator.
   */
  protected final static Iterator finished = new Iterator() {
    
    public boolean hasNext() {
      
      return false;
    }
    
    public Object next() {
      
      throw new NoSuchElementException();
    }
    
    public void remove() {
      
      throw new UnsupportedOperationException();
    }
  };
    
  /**
   * Create an iterator that acts on two others. We sort them by size if type is sort or
   * sum since if one of the iterators is an extent then this will save space.
   */
  protected BooleanIterator(Iterator it1, Iterator it2, short type) {

    i1 = it1;
    i2 = it2;

    // Map capacity used when the source sizes are unknown.
    int initialSize = 32;

    // sort so we allocate the smallest table
    if(type == SORT || type == SUM) {

      int size1 = -1;
      int size2 = -1;

      // Only an Extent source reveals its size.
      if(i1 instanceof Extent) 
        initialSize = size1 = ((Extent)i1).size();

      if(i2 instanceof Extent)
        size2 = ((Extent)i2).size();

      if(size1 == -1 || size2 == -1)
        ; // nothing for now
      else if(type == SORT) {
        // SORT puts the smaller extent first so the map built from i1 stays small.
        if(size1 > size2) {
          i1 = it2;
          i2 = it1;
          initialSize = size2;
        }
      }
      else if(type == SUM) {
        initialSize = size1 + size2;
      }
    }

    // Capacity is 1 + initialSize*1.1 with load factor 0.97, so initialSize entries fit without
    // resizing. For example, 100 gives capacity 111 and threshold 107.
    if(type == NOMAP)
      map = null;
    else
      map = new HashMap(1+(int)(initialSize*1.1f),0.97f);
  }

  /**
   * There is a default empty initializer. We assume each of these iterators will pre-fetch so we remove
   * a level of indirection.
   */
  Object _init() {
    
    return fetchNext;
  }
  
  /**
   * The abstract value filter.
   */
  abstract Object _next();
  
  /**
   * Get the oid of an object or convert it into a long id.
   */
  final static Long getId(Object o) {
                        
    // A persistent object, an object id or a Number each yields an id. Anything else gives null.
    if(o instanceof PersistenceCapable)
      return new Long(ObjectIds.getLongId((PersistenceCapable)o));
    else if(ObjectIds.isObjectId(o))
      return new Long(ObjectIds.toLong(o));
    else if(o instanceof Number) 
      return new Long(((Number)o).longValue());
    else
      return null;
  }
  
  /**
   * We prefetch the next element and if this is null then we release our references.
   */
  public boolean hasNext() {
    
    // get the prefiltered next
    if(current == initialize)
      current = _init();

    if(current == fetchNext)
      current = _next();
    
    if(current != null)
      return true;
    else { // in case we hang onto refs and can gc
          
      // References are released once the iteration is exhausted. Later calls still return false
      // because current stays null.
      i1 = null;
      i2 = null;
      map = null;
      return false;
    }
  }
  
  /**
   * Enter only bags here.
   */
  final void markAll() {

    // go thru iterator and add to table
    for(; i1.hasNext() ; ) {
      
      Object obj = i1.next();
      Long id = getId(obj);
      if(id != null)
        map.put(id, obj);
    }
  }

  /**
   * Enter only bags here.
   */
  final void markAll1() {

    // go thru iterator and add to table
    for(; i1.hasNext() ; ) {
      
      Long id = getId(i1.next());
      // Stores i1 itself as the marker, not the object, for the test1 methods.
      if(id != null)
        map.put(id, i1);
    }
  }
  
  public Object next() {

    if(!hasNext())
      throw new NoSuchElementException();

    Object ret = current;

    current = fetchNext;
    return ret;
  }

  public void remove() {
    
    throw new UnsupportedOperationException();
  }
  
  /**
   * Test for all.
   */
  final boolean test(Long id) {
    
    return map.get(id) != null;
  }

  /**
   * If found by the first iterator then replace with the second.
   */
  final boolean test1AndConditionallyMark2(Long id) {
    
    Object o = map.get(id);
    if(o == i1) {
      map.put(id, i2);
      return true;
    }
    else return false;
  }
  
  /**
   * Marks the id with the first iterator. Returns true if it was already marked by it.
   */
  final boolean test1AndMark1(Long id) {

    // put returns the previous value, so this is true only if the id was already marked with i1.
    return map.put(id, i1) == i1;
  }
  
  /**
   * Returns true if the id was marked by the first iterator, re-marking it with the second;
   * an unmarked id gets marked with the first iterator.
   */
  final boolean test1AndMark12(Long id) {

    Object o = map.get(id);
    if(o == i1) {
      map.put(id, i2);
      return true;
    }
    else {
      if(o == null)
        map.put(id, i1);
      return false;
    }
  }

  /**
   * If found mark it with the second iterator, return true.
   */
  final boolean testAndConditionallyMark2(Long id) {
    
    Object o = map.get(id);
    if(o != null) {
      if(o != i2)
        map.put(id, i2);
      return true;
    }
    else
      return false;
  }

  /**
   * Marks the id with the second iterator. Returns true if it was already marked.
   */
  final boolean testAndMark2(Long id) {

    return map.put(id, i2) != null;
  }
}
