/*
 * A LinkedList that can be filled lazily and that reports the changes it intercepts to an attached
 * JDO StateManager. An array given to tempSet waits in _tempObjs until the first overridden call
 * runs preRead, which inserts it at the front of the list. Overridden mutators call preWrite,
 * which loads and then calls jdoMakeDirty(null) before LinkedList makes the change. Iterators,
 * list iterators and sublists are handed out wrapped, with this list as owner. The jdo* methods
 * delegate to TrackedObjectHelper.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class TrackedLinkedList extends LinkedList implements TrackedJavaCollection
{
  /**
   * The class declares no constructor, so this is the only way to supply pending elements; passing
   * null cancels a pending load.
   */
  public final void tempSet(Object[] objects)
  {
    _tempObjs = objects;
  }

  public final Object[] tempGet()
  {
    return _tempObjs;
  }

  // Moves the pending elements into the list before the first access.
  protected final void preRead()
  {
    if (_tempObjs != null)
    {
      Object tempObjs[] = _tempObjs;
      // Cleared before the loop, so a nested call sees nothing pending.
      _tempObjs = null;
      for (int i = 0; i < tempObjs.length; ++i)
      {
        // Inserting at index i puts pending elements at the start, in array order: pending [a, b]
        // with the list already holding [x] yields [a, b, x]. super.add skips the overridden add,
        // so loading does not mark the list dirty.
        super.add(i, tempObjs[i]);
      }
    }
  }

  /**
   * Marking happens before the change, so calls that then fail or change nothing still leave the
   * list dirty. Examples are removeFirst on an empty list, or poll returning null.
   */
  protected final void preWrite()
  {
    preRead();
    jdoMakeDirty(null);
  }

  private Object[] _tempObjs=null;

  public void add(int index, Object element)
  {
    preWrite();
    super.add(index, element);
  }

  public boolean add(Object element)
  {
    preWrite();
    return super.add(element);
  }

  public boolean addAll(Collection collection)
  {
    preWrite();
    return super.addAll(collection);
  }

  public boolean addAll(int index, Collection collection)
  {
    preWrite();
    return super.addAll(index, collection);
  }

  public void addFirst(Object element)
  {
    preWrite();
    super.addFirst(element);
  }

  public void addLast(Object element)
  {
    preWrite();
    super.addLast(element);
  }

  public void clear()
  {
    preWrite();
    super.clear();
  }

  public Object clone()
  {
    preRead();
    // The copy is filled through add, so the state manager is detached while it is built.
    StateManager stateManager = jdoStateManager;
    // Object.clone copies this field into the copy, so nulling it here makes each add on the copy
    // a no-op for dirtiness instead of reaching the shared manager. The finally block restores it
    // even if cloning throws.
    jdoStateManager = null;
    try
    {
      TrackedLinkedList copy = (TrackedLinkedList) super.clone();
      // The copy receives the manager only after it is fully built. Its pending array is null
      // because preRead already drained this list.
      copy.jdoStateManager = stateManager;
      return copy;
    }
    finally
    {
      jdoStateManager = stateManager;
    }
  }

  public boolean contains(Object element)
  {
    preRead();
    return super.contains(element);
  }

  /**
   * Indices count pending elements because preRead runs first: with pending [a, b], get(1) returns
   * b.
   */
  public Object get(int index)
  {
    preRead();
    return super.get(index);
  }

  public Object getFirst()
  {
    preRead();
    return super.getFirst();
  }

  public Object getLast()
  {
    preRead();
    return super.getLast();
  }

  public int indexOf(Object element)
  {
    preRead();
    return super.indexOf(element);
  }

  public int lastIndexOf(Object element)
  {
    preRead();
    return super.lastIndexOf(element);
  }

  /**
   * TrackedListIterator marks this list dirty before its add, set or remove reach the LinkedList
   * iterator.
   */
  public ListIterator listIterator(int index)
  {
    preRead();
    return new TrackedListIterator(this, super.listIterator(index));
  }

  public Object remove(int index)
  {
    preWrite();
    return super.remove(index);
  }

  public boolean remove(Object element)
  {
    preWrite();
    return super.remove(element);
  }

  public Object removeFirst()
  {
    preWrite();
    return super.removeFirst();
  }

  public Object removeLast()
  {
    preWrite();
    return super.removeLast();
  }

  /**
   * peek and its variants only read, while poll and its variants go through preWrite because they
   * remove an end element.
   */
  public Object peek()
  {
    preRead();
    return super.peek();
  }

  public Object poll()
  {
    preWrite();
    return super.poll();
  }

  public Object peekFirst()
  {
    preRead();
    return super.peekFirst();
  }

  public Object peekLast()
  {
    preRead();
    return super.peekLast();
  }

  public Object pollFirst()
  {
    preWrite();
    return super.pollFirst();
  }

  public Object pollLast()
  {
    preWrite();
    return super.pollLast();
  }

  public boolean removeLastOccurrence(Object element)
  {
    preWrite();
    return super.removeLastOccurrence(element);
  }

  /**
   * Reverse traversal is wrapped in TrackedIterator with this list as owner, like iterator().
   */
  public Iterator descendingIterator()
  {
    preRead();
    return new TrackedIterator(this, super.descendingIterator());
  }

  public Object set(int index, Object element)
  {
    preWrite();
    return super.set(index, element);
  }

  public int size()
  {
    preRead();
    return super.size();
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

  public Iterator iterator()
  {
    preRead();
    return new TrackedIterator(this, super.iterator());
  }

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

  public ListIterator listIterator()
  {
    preRead();
    return new TrackedListIterator(this, super.listIterator());
  }

  /**
   * Overridden so that range removal through this method also loads and marks dirty first.
   */
  protected void removeRange(int fromIndex, int toIndex)
  {
    preWrite();
    super.removeRange(fromIndex, toIndex);
  }

  /**
   * The LinkedList view is taken after loading, so its bounds are checked against the full size.
   * It is wrapped in TrackedSubList with this list as owner.
   */
  public List subList(int fromIndex, int toIndex)
  {
    preRead();
    return new TrackedSubList(this, super.subList(fromIndex, toIndex));
  }

  public boolean containsAll(Collection collection)
  {
    preRead();
    return super.containsAll(collection);
  }

  public boolean isEmpty()
  {
    preRead();
    return super.isEmpty();
  }

  public boolean removeAll(Collection collection)
  {
    preWrite();
    return super.removeAll(collection);
  }

  public boolean retainAll(Collection collection)
  {
    preWrite();
    return super.retainAll(collection);
  }

  public String toString()
  {
    preRead();
    return super.toString();
  }

  /**
   * Transient, so it is not serialized. clone detaches it temporarily, and while it is null the
   * helper skips dirty reporting.
   */
  private transient StateManager jdoStateManager;

  private transient byte jdoFlags;

  public StateManager getStateManager()
  {
    return jdoStateManager;
  }

  public void setStateManager(StateManager stateManager)
  {
    jdoStateManager=stateManager;
  }

  public byte getJdoFlags()
  {
    return jdoFlags;
  }

  public void setJdoFlags(byte flags)
  {
    jdoFlags=flags;
  }

  /**
   * Always throws; field copying is not offered for tracked lists.
   */
  public void jdoCopyField(TrackedObject object, int fieldnum)
  {
    throw new RuntimeException("jdoCopyField() not implemented");
  }

  /**
   * Refreshes flags only when a manager is attached.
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

  public void jdoReplaceStateManager(StateManager sm)
      throws SecurityException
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

  public void jdoCopyKeyFieldsToObjectId(Object obj)
  {
    TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, obj);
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
