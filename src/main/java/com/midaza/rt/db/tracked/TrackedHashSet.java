/*
 * Keeps a HashSet whose initial elements are handed over as an array and merged in only when the
 * set is first used, while reporting changes to a JDO state manager. Each overridden set operation
 * first calls preRead, which moves any pending array into the set through the superclass add.
 * Operations that change the set go through preWrite, which also calls jdoMakeDirty. The jdo
 * methods keep the state manager and flags in transient fields and pass the rest to
 * TrackedObjectHelper.
 */
package com.midaza.rt.db.tracked;

import java.util.Collection;
import java.util.Iterator;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Creates a Tracked java.util.HashSet that supports lazy initialization. 
 */ 
public class TrackedHashSet extends java.util.HashSet implements TrackedJavaCollection 
{

  /**
   * Pending elements not yet in the set; null once preRead has merged them, or when none were
   * given.
   */
  private Object[] _tempObjs;	
	
  /**
   * Stores the array itself, not a copy, so changes made to it before the first set operation are
   * seen by the merge; a call after a merge queues a new batch for the next operation.
   */
  public final void tempSet(Object[] objects)
  {
    _tempObjs = objects;	
  }
  	
  /**
   * Returns the pending array, or null once any set operation has merged it.
   */
  public final Object[] tempGet()
  {
    return _tempObjs;
  }
  
  /**
   * Uses super.add, so merging neither recurses into preWrite nor marks the set dirty; duplicates
   * in the array collapse, so an array {a, a, b} gives size 2.
   */
  private final void preRead()
  {
    // This looks odd at first. The preXXX methods are called in every
    // method                  
    if (_tempObjs != null) {
      // Null the links to save
      // memory                                                   
      Object[] pending = _tempObjs;
      // Cleared before the loop so the array is merged at most once; if an add throws partway, the
      // remaining elements are dropped rather than retried.
      _tempObjs = null;
      // Now add newly created objects to the Set                
      for (int i = 0; i < pending.length; i++) {
        super.add(pending[i]);
      }
    }
  }

  /**
   * Merges first so that a change such as remove acts on the full contents, then reports the
   * change with a null field name.
   */
  private final void preWrite()
  {
     preRead();
     jdoMakeDirty(null);
  }

  public TrackedHashSet( Object[] objects )
  {
      // Sizes the table to the array length, and a null array throws NullPointerException here;
      // the elements themselves are added only at the first set operation.
      super( objects.length );		
      tempSet( objects );
  }

  /**
   * No pending array, so preRead does nothing until tempSet is called.
   */
  public TrackedHashSet() { }

  public boolean add( Object obj )
  {                                                    
    preWrite();
    return super.add(obj);
  }

  public void clear( )
  {    
    preWrite();
    super.clear();
  }

  public Object clone( )
  {
    // Merging first means the shallow copy holds every element and carries no pending array of its
    // own.
    preRead();
    return super.clone();
  }

  public boolean contains( Object obj )
  {    
    preRead(); 
    return super.contains(obj);
  }

  public boolean isEmpty( )
  {    
    preRead(); 
    return super.isEmpty();
  }

  public Iterator iterator( )
  {
    preRead();
    // The returned iterator is a TrackedIterator built from this set and the plain HashSet
    // iterator.
    return new TrackedIterator(this,
      super.iterator());
  }

 public boolean remove( Object obj )
 {       	                                                                
    preWrite(); 
    return super.remove(obj);
 }

 public int size( )
 {    
    preRead();	 
    return super.size();
 }

 public boolean equals( Object obj )
 {    
    preRead();	 
    // Pending elements must be merged before comparing, or a set filled only through tempSet would
    // compare as empty.
    return super.equals(obj);
 }

 public int hashCode( )
 {    
    preRead();	 
    return super.hashCode();
 }

 public boolean				 
 removeAll( Collection coll )
 {			 
   preWrite();
   return super.removeAll( coll );
 }

 public boolean				 
 addAll( Collection coll )
 {			 			    			 
   preWrite();
   return super.addAll( coll );
 }

 public boolean				 
 containsAll( Collection coll )
 {		
   preRead();	 			    			 
   return super.containsAll( coll );
 }	

 public boolean				 
 retainAll( Collection coll )
 {			 
    preWrite();
    return super.retainAll(coll);
 }
  
 public Object[] 				 
 toArray( )
 {			 
    preRead(); 
    return super.toArray();
 }

 public Object[] 				 
 toArray( Object[] obj )
 {			 
    preRead(); 
    return super.toArray(obj);
 }

 public String				 
 toString( )
 {			 			    			 
   preRead();			    			 
   return super.toString();
 }

  public StateManager getStateManager()
  {
    return jdoStateManager;
  }  
  /**
   * Transient, so default Java serialization leaves out the state manager, and the flags below as
   * well.
   */
  private transient StateManager jdoStateManager;

  public void setStateManager(StateManager jdoStateManager)
  {
    this.jdoStateManager = jdoStateManager;
  }  

  private transient byte jdoFlags;

  public byte getJdoFlags()
  {
    return this.jdoFlags;
  }

  public void setJdoFlags(byte flags)
  {
    this.jdoFlags = flags;
  }

  public void jdoCopyField(com.midaza.rt.db.TrackedObject obj, int index) {
    throw new RuntimeException("jdoCopyField() not implemented");
  }

  public void jdoReplaceFlags()
  {
    // Flags are refreshed only while a state manager is attached; otherwise they keep their last
    // value.
    if (jdoStateManager != null)
      jdoFlags = this.jdoStateManager.replacingFlags(this);
  }

  public javax.jdo.PersistenceManager jdoGetPersistenceManager()
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoGetPersistenceManager(this);
  }

  public void jdoReplaceStateManager(StateManager sm) throws SecurityException
  {
    // Passes both the new state manager and the one currently held to the helper.
    com.midaza.rt.db.tracked.TrackedObjectHelper.jdoReplaceStateManager(this, sm, jdoStateManager);
  }

  public void jdoProvideField(int index)
  {
    com.midaza.rt.db.tracked.TrackedObjectHelper.jdoProvideField(this, index);
  }

  public void jdoProvideFields(int[] indices)
  {
    com.midaza.rt.db.tracked.TrackedObjectHelper.jdoProvideFields(this, indices);
  }

  public void jdoReplaceField(int index)
  {
    com.midaza.rt.db.tracked.TrackedObjectHelper.jdoReplaceField(this, index);
  }

  public void jdoReplaceFields(int[] indices)
  {
    com.midaza.rt.db.tracked.TrackedObjectHelper.jdoReplaceFields(this, indices);
  }

  public void jdoCopyFields(Object o, int[] indices)
  {
    com.midaza.rt.db.tracked.TrackedObjectHelper.jdoCopyFields(this, o, indices);
  }

  public void jdoMakeDirty(String name)
  {
    // Reached from every changing operation through preWrite, always with a null name.
    com.midaza.rt.db.tracked.TrackedObjectHelper.jdoMakeDirty(this, name);
  }

  public Object jdoGetObjectId()
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoGetObjectId(this);
  }

  public Object jdoGetTransactionalObjectId()
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoGetTransactionalObjectId(this);
  }

  public boolean jdoIsDirty()
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoIsDirty(this);
  }

  public boolean jdoIsTransactional()
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoIsTransactional(this);
  }

  public boolean jdoIsPersistent()
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoIsPersistent(this);
  }

  public boolean jdoIsNew()
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoIsNew(this);
  }

  public boolean jdoIsDeleted()
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoIsDeleted(this);
  }

  public PersistenceCapable jdoNewInstance(StateManager sm)
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoNewInstance(this, sm);
  }

  public PersistenceCapable jdoNewInstance(StateManager sm, Object oid)
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoNewInstance(this, sm, oid);
  }

  public Object jdoNewObjectIdInstance()
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoNewObjectIdInstance(this);
  }

  public Object jdoNewObjectIdInstance(String s)
  {
    return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoNewObjectIdInstance(this, s);
  }

  public void jdoCopyKeyFieldsToObjectId(Object o)
  {
    com.midaza.rt.db.tracked.TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, o);
  }

  public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier fs, Object o)
  {
    com.midaza.rt.db.tracked.TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, fs, o);
  }

  public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer fs, Object o)
  {
    com.midaza.rt.db.tracked.TrackedObjectHelper.jdoCopyKeyFieldsFromObjectId(this, fs, o);
  }
}
