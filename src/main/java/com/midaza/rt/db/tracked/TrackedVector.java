/*
 * A Vector that holds elements handed over through tempSet and appends them on the first
 * overridden read or write. After that load, writes also call jdoMakeDirty(null) before changing
 * the contents. Iterators, list iterators and sublists are returned wrapped together with this
 * vector. The JDO methods mostly pass this to TrackedObjectHelper, while the state manager and
 * flags sit in transient fields with plain getters and setters. Call tempSet before the first
 * access, because the pending array is cleared once it has been loaded.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * TrackedVector is a java.util.Vector that loads deferred elements before
 * each access and marks itself dirty before each modification.
 */
public class TrackedVector extends Vector implements TrackedJavaCollection
{

  public void add(int index, Object obj)
  {
    preWrite();
    super.add(index, obj);
  }

  public boolean add(Object o)
  {
    preWrite();
    return super.add(o);
  }

  public boolean addAll(int index, Collection c)
  {
    preWrite();
    return super.addAll(index, c);
  }

  public boolean addAll(Collection c)
  {
    preWrite();
    return super.addAll(c);
  }

  public void addElement(Object obj)
  {
    preWrite();
    super.addElement(obj);
  }

  public void clear()
  {
    preWrite();
    super.clear();
  }

  public Object clone()
  {
    preRead();
    return super.clone();
  }

  public boolean contains(Object obj)
  {
    preRead();
    return super.contains(obj);
  }

  public boolean containsAll(Collection c)
  {
    preRead();
    return super.containsAll(c);
  }

  public void copyInto(Object[] a)
  {
    preRead();
    super.copyInto(a);
  }

  public Object elementAt(int index)
  {
    preRead();
    return super.elementAt(index);
  }

  public Enumeration elements()
  {
    preRead();
    return super.elements();
  }

  public Object firstElement()
  {
    preRead();
    return super.firstElement();
  }

  public Object get(int index)
  {
    preRead();
    return super.get(index);
  }

  public int indexOf(Object obj)
  {
    preRead();
    return super.indexOf(obj);
  }

  public int indexOf(Object obj, int index)
  {
    preRead();
    return super.indexOf(obj, index);
  }

  public void insertElementAt(Object obj, int index)
  {
    preWrite();
    super.insertElementAt(obj, index);
  }

  public boolean isEmpty()
  {
    preRead();
    return super.isEmpty();
  }

  public Iterator iterator()
  {
    preRead();
    // The plain Vector iterator is wrapped together with this vector, so the wrapper works on
    // contents that already include any deferred elements.
    return new TrackedIterator(this, super.iterator());
  }

  public Object lastElement()
  {
    preRead();
    return super.lastElement();
  }

  public int lastIndexOf(Object obj)
  {
    preRead();
    return super.lastIndexOf(obj);
  }

  public int lastIndexOf(Object obj, int index)
  {
    preRead();
    return super.lastIndexOf(obj, index);
  }

  public ListIterator listIterator()
  {
    preRead();
    return new TrackedListIterator(this, super.listIterator());
  }

  public ListIterator listIterator(int index)
  {
    preRead();
    return new TrackedListIterator(this, super.listIterator(index));
  }

  private final void preRead()
  {
    // The field is cleared before the loop, so a nested preRead reached while loading sees null
    // and does not append the same array twice. super.add is used so that loading does not go
    // through preWrite and mark the collection dirty. Deferred elements are appended after any
    // elements already present. For example, with an empty vector and a pending {a, b}, the first
    // size() appends a and b and returns 2, and later calls find null and skip the loop.
    Object[] tmp = _tempObjs;
    if (tmp != null) {
      _tempObjs = null;
      for (int i = 0; i < tmp.length; ++i) {
	super.add(tmp[i]);
      }
    }
  }

  private final void preWrite()
  {
    // Loading comes first, so an index-based write sees the full contents. For example, remove(0)
    // takes the first deferred element instead of failing on a still-empty vector. The collection
    // is then marked dirty before the change is applied.
    preRead();
    jdoMakeDirty(null);
  }

  public Object remove(int index)
  {
    preWrite();
    return super.remove(index);
  }

  public boolean remove(Object obj)
  {
    preWrite();
    return super.remove(obj);
  }

  public boolean removeAll(Collection c)
  {
    preWrite();
    return super.removeAll(c);
  }

  public void removeAllElements()
  {
    preWrite();
    super.removeAllElements();
  }

  public boolean removeElement(Object obj)
  {
    preWrite();
    return super.removeElement(obj);
  }

  public void removeElementAt(int index)
  {
    preWrite();
    super.removeElementAt(index);
  }

  protected void removeRange(int fromIndex, int toIndex)
  {
    preWrite();
    super.removeRange(fromIndex, toIndex);
  }

  public boolean retainAll(Collection c)
  {
    preWrite();
    return super.retainAll(c);
  }

  public Object set(int index, Object element)
  {
    preWrite();
    return super.set(index, element);
  }

  public void setElementAt(Object obj, int index)
  {
    preWrite();
    super.setElementAt(obj, index);
  }

  public void setSize(int size)
  {
    preWrite();
    super.setSize(size);
  }

  public int size()
  {
    preRead();
    return super.size();
  }

  public List subList(int fromIndex, int toIndex)
  {
    preRead();
    // The sublist is a view taken after loading and is wrapped with this vector, so its indices
    // refer to the loaded contents.
    return new TrackedSubList(this, super.subList(fromIndex, toIndex));
  }

  public Object[] toArray()
  {
    preRead();
    return super.toArray();
  }

  public Object[] toArray(Object[] a)
  {
    preRead();
    return super.toArray(a);
  }

  public String toString()
  {
    preRead();
    return super.toString();
  }

  public boolean equals(Object obj)
  {
    preRead();
    // Loading before comparing or hashing makes both results depend on the deferred elements,
    // which matters when this vector is used as a key or compared with another list.
    return super.equals(obj);
  }

  public int hashCode()
  {
    preRead();
    return super.hashCode();
  }

  /**
   * State used by the PersistenceCapable interface.
   */

  private transient StateManager jdoStateManager;

  /**
   * These flags are transient like the state manager, so neither is serialized. They are set only
   * by jdoReplaceFlags and setJdoFlags.
   */
  private transient byte jdoFlags;


  // The following field is applicable only if the collection is deferred
  // loaded, and has not been accessed yet. 

  private Object[] _tempObjs = null;

  //
  // Implementations of the TrackedJavaCollection interface.
  //

  public void jdoCopyField(TrackedObject o, int n)
  {
    throw new RuntimeException("jdoCopyField() not implemented");
  }

  public void jdoCopyFields(Object o, int[] i)
  {
    TrackedObjectHelper.jdoCopyFields(this, o, i);
  }

  public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer o, Object o1)
  {
    TrackedObjectHelper.jdoCopyKeyFieldsFromObjectId(this, o, o1);
  }

  public void jdoCopyKeyFieldsToObjectId(Object o)
  {
    TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, o);
  }

  public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier o, Object o1)
  {
    TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, o, o1);
  }

  public Object jdoGetObjectId()
  {
    return TrackedObjectHelper.jdoGetObjectId(this);
  }

  public PersistenceManager jdoGetPersistenceManager()
  {
    return TrackedObjectHelper.jdoGetPersistenceManager(this);
  }

  public Object jdoGetTransactionalObjectId()
  {
    return TrackedObjectHelper.jdoGetTransactionalObjectId(this);
  }

  public boolean jdoIsDeleted()
  {
    return TrackedObjectHelper.jdoIsDeleted(this);
  }

  public boolean jdoIsDirty()
  {
    return TrackedObjectHelper.jdoIsDirty(this);
  }

  public boolean jdoIsNew()
  {
    return TrackedObjectHelper.jdoIsNew(this);
  }


  public boolean jdoIsPersistent()
  {
    return TrackedObjectHelper.jdoIsPersistent(this);
  }

  public boolean jdoIsTransactional()
  {
    return TrackedObjectHelper.jdoIsTransactional(this);
  }

  public void jdoMakeDirty(String s)
  {
    TrackedObjectHelper.jdoMakeDirty(this, s);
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

  public Object jdoNewObjectIdInstance(String str)
  {
    return TrackedObjectHelper.jdoNewObjectIdInstance(this, str);
  }

  public void jdoProvideField(int i)
  {
    TrackedObjectHelper.jdoProvideField(this, i);
  }

  public void jdoProvideFields(int[] i)
  {
    TrackedObjectHelper.jdoProvideFields(this, i);
  }

  public void jdoReplaceField(int i)
  {
    TrackedObjectHelper.jdoReplaceField(this, i);
  }

  public void jdoReplaceFields(int[] i)
  {
    TrackedObjectHelper.jdoReplaceFields(this, i);
  }

  /**
   * Takes the flags directly from the state manager, without going through
   * TrackedObjectHelper.
   */
  public void jdoReplaceFlags()
  {
    if (jdoStateManager != null) {

      // The flags come from the state manager's replacingFlags. With no state manager set,
      // jdoFlags keeps its current value.
      jdoFlags = jdoStateManager.replacingFlags((PersistenceCapable) this);
    }
  }

  public void jdoReplaceStateManager(StateManager sm) throws SecurityException
  {
    // The current state manager is passed along with the new one, and the helper decides how to
    // replace it.
    TrackedObjectHelper.jdoReplaceStateManager(this, sm, jdoStateManager);
  }

  public byte getJdoFlags()
  {
    return jdoFlags;
  }

  public StateManager getStateManager()
  {
    return jdoStateManager;
  }

  public void setJdoFlags(byte b)
  {
    jdoFlags = b;
  }

  public void setStateManager(StateManager sm)
  {
    jdoStateManager = sm;
  }


  //
  // Access to the deferred-loaded elements
  // 

  public final Object[] tempGet()
  {
    // This returns the pending array, or null once the first read or write has loaded it, or if
    // nothing was set.
    return _tempObjs;
  }

  public final void tempSet(Object[] objs)
  {
    // The array reference is stored as given, and its elements are appended on the next read or
    // write. Passing null cancels a pending load, and a second call before any access replaces the
    // earlier array.
    _tempObjs = objs;
  }
}
