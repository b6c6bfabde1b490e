/*
 * A LinkedHashSet whose elements can be supplied lazily, and which reports the changes it
 * intercepts to an attached JDO StateManager. Elements given to the array constructor or to
 * tempSet wait in _tempObjs. They are inserted only when an overridden method first runs preRead.
 * Overridden mutators call preWrite, which loads any pending elements and then calls
 * jdoMakeDirty(null) before the LinkedHashSet change is made. The jdo* methods hand off to
 * TrackedObjectHelper.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class TrackedLinkedHashSet extends LinkedHashSet implements TrackedJavaCollection
{
  /**
   * Replaces the pending array without touching elements already in the set. If the set was
   * already loaded, the next access adds these as well; passing null cancels a pending load.
   */
  public final void tempSet(Object[] objects)
  {
    _tempObjs = objects;
  }

  /**
   * Returns the pending array, or null once preRead has drained it or when nothing was set.
   */
  public final Object[] tempGet()
  {
    return _tempObjs;
  }

  // Moves the pending elements into the set before the first access.
  private void preRead()
  {
    if (_tempObjs != null)
    {
      Object tempObjs[] = _tempObjs;
      // The field is cleared before the loop, so a nested call finds nothing pending and the
      // elements are loaded only once.
      _tempObjs = null;
      for (int i = 0; i < tempObjs.length; ++i)
      {
        // super.add skips the overridden add, so loading neither marks the set dirty nor recurses.
        // Duplicates collapse: pending [a, b, a] gives two elements, in the order a, b.
        super.add(tempObjs[i]);
      }
    }
  }

  /**
   * Dirtiness is reported before the change and whatever its outcome, so removing an absent
   * element or clearing an empty set still marks the set dirty.
   */
  private void preWrite()
  {
    preRead();
    jdoMakeDirty(null);
  }
  
  private Object[] _tempObjs;
  
  /**
   * The initial capacity is the array length, and a null array fails here with
   * NullPointerException. The elements are not inserted until first access.
   */
  public TrackedLinkedHashSet(Object[] objects)
  {
    super(objects.length);
    tempSet(objects);
  }

  public TrackedLinkedHashSet()
  {
    super();
  }

  public boolean add(Object element)
  {
    preWrite();
    return super.add(element);
  }

  public void clear()
  {
    preWrite();
    super.clear();
  }

  /**
   * Loading first gives the copy the real elements. Because cloning copies fields, the copy also
   * carries this set's state manager and flags.
   */
  public Object clone()
  {
    preRead();
    return super.clone();
  }

  public boolean contains(Object element)
  {
    preRead();
    return super.contains(element);
  }

  public boolean isEmpty()
  {
    preRead();
    return super.isEmpty();
  }

  public Iterator iterator()
  {
    preRead();
    return new TrackedIterator(this, super.iterator());
  }

  public boolean remove(Object element)
  {
    preWrite();
    return super.remove(element);
  }

  public int size()
  {
    preRead();
    return super.size();
  }

  /**
   * equals and hashCode load first, so pending elements count towards the comparison and the hash.
   */
  public boolean equals(Object other)
  {
    preRead();
    return super.equals(other);
  }

  public int hashCode()
  {
    preRead();
    return super.hashCode();
  }

  public boolean removeAll(Collection collection)
  {
    preWrite();
    return super.removeAll(collection);
  }

  public boolean addAll(Collection collection)
  {
    preWrite();
    return super.addAll(collection);
  }

  public boolean containsAll(Collection collection)
  {
    preRead();
    return super.containsAll(collection);
  }

  public boolean retainAll(Collection collection)
  {
    preWrite();
    return super.retainAll(collection);
  }

  public Object[] toArray()
  {
    preRead();
    return super.toArray();
  }

  public Object[] toArray(Object[] array)
  {
    preRead();
    return super.toArray(array);
  }
  
  public String toString()
  {
    preRead();
    return super.toString();
  }

  /**
   * Transient, so it is not serialized. While it is null, the helper skips dirty reporting and its
   * state queries answer false or null.
   */
  private transient StateManager jdoStateManager;

  private transient byte jdoFlags;

  public StateManager getStateManager()
  {
    return jdoStateManager;
  }

  public void setStateManager(StateManager stateManager)
  {
    jdoStateManager = stateManager;
  }

  public byte getJdoFlags()
  {
    return jdoFlags;
  }

  public void setJdoFlags(byte flags)
  {
    jdoFlags=flags;
  }

  public void jdoCopyField(TrackedObject object, int fieldnum)
  {
    throw new RuntimeException("jdoCopyField() not implemented");
  }

  /**
   * Flags are refreshed only when a manager is attached; otherwise the previous byte stays.
   */
  public void jdoReplaceFlags()
  {
    if (jdoStateManager != null)
    {
      jdoFlags = jdoStateManager.replacingFlags(this);
    }
  }

  public PersistenceManager jdoGetPersistenceManager()
  {
    return TrackedObjectHelper.jdoGetPersistenceManager(this);
  }

  /**
   * The current manager is passed so the helper can skip the authorization check when one is
   * already attached.
   */
  public void jdoReplaceStateManager(StateManager sm) throws SecurityException
  {
    TrackedObjectHelper.jdoReplaceStateManager(this, sm, jdoStateManager);
  }

  public void jdoProvideField(int fieldnum)
  {
    TrackedObjectHelper.jdoProvideField(this, fieldnum);
  }

  public void jdoProvideFields(int[] fieldnums)
  {
    TrackedObjectHelper.jdoProvideFields(this, fieldnums);
  }

  public void jdoReplaceField(int fieldnum)
  {
    TrackedObjectHelper.jdoReplaceField(this, fieldnum);
  }

  public void jdoReplaceFields(int[] fieldnums)
  {
    TrackedObjectHelper.jdoReplaceFields(this, fieldnums);
  }

  public void jdoCopyFields(Object obj, int[] fieldnums)
  {
    TrackedObjectHelper.jdoCopyFields(this, obj, fieldnums);
  }

  public void jdoMakeDirty(String fieldname)
  {
    TrackedObjectHelper.jdoMakeDirty(this, fieldname);
  }

  public Object jdoGetObjectId()
  {
    return TrackedObjectHelper.jdoGetObjectId(this);
  }

  public Object jdoGetTransactionalObjectId()
  {
    return TrackedObjectHelper.jdoGetTransactionalObjectId(this);
  }

  public boolean jdoIsDirty()
  {
    return TrackedObjectHelper.jdoIsDirty(this);
  }

  public boolean jdoIsTransactional()
  {
    return TrackedObjectHelper.jdoIsTransactional(this);
  }

  public boolean jdoIsPersistent()
  {
    return TrackedObjectHelper.jdoIsPersistent(this);
  }

  public boolean jdoIsNew()
  {
    return TrackedObjectHelper.jdoIsNew(this);
  }

  public boolean jdoIsDeleted()
  {
    return TrackedObjectHelper.jdoIsDeleted(this);
  }

  public PersistenceCapable jdoNewInstance(StateManager sm)
  {
    return TrackedObjectHelper.jdoNewInstance(this, sm);
  }

  public PersistenceCapable jdoNewInstance(StateManager sm, Object oid)
  {
    return TrackedObjectHelper.jdoNewInstance(this, sm, oid);
  }

  public Object jdoNewObjectIdInstance()
  {
    return TrackedObjectHelper.jdoNewObjectIdInstance(this);
  }

  public Object jdoNewObjectIdInstance(String key)
  {
    return TrackedObjectHelper.jdoNewObjectIdInstance(this, key);
  }

  public void jdoCopyKeyFieldsToObjectId(Object oid)
  {
    TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, oid);
  }

  public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier fs, Object oid)
  {
    TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, fs, oid);
  }

  public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer fc, Object oid)
  {
    TrackedObjectHelper.jdoCopyKeyFieldsFromObjectId(this, fc, oid);
  }

}
