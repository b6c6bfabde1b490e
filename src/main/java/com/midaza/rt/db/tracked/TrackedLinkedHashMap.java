/*
 * Keeps a LinkedHashMap whose initial entries arrive as parallel key and value arrays and are
 * merged only when the map is first used, while reporting changes to a JDO state manager. No
 * constructor is declared, so the map keeps insertion order, and merged entries iterate in array
 * order. Each overridden map operation calls preRead to merge the pending pairs, and changing
 * operations use preWrite, which also calls jdoMakeDirty. Views are wrapped in TrackedSet with
 * this map, and the jdo methods delegate to TrackedObjectHelper.
 */
package com.midaza.rt.db.tracked;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Creates a Tracked LinkedHashMap that supports lazy initialization.
 */
public class TrackedLinkedHashMap extends java.util.LinkedHashMap implements TrackedJavaMap
{

  /**
   * Pending keys; a non-null value here starts the merge, so it must be set together with
   * _tempValues.
   */
  private Object[] _tempKeys;
  /**
   * Pending values, matched to _tempKeys by index; this array must be at least as long as the key
   * array.
   */
  private Object[] _tempValues;

  /**
   * Stores both arrays as given, without copying; they are read at the next map operation.
   */
  public final void tempSet(Object[] keys, Object[] objects)
  {
    _tempKeys = keys;
    _tempValues = objects;
  }

  public final Object[] tempKeysGet()
  {
    return _tempKeys;
  }

  public final Object[] tempValuesGet()
  {
    return _tempValues;
  }

  /**
   * Unlike the Hashtable variant, null keys and values are put as they are. A repeated key keeps
   * its first position but takes its last value: keys {k1, k2, k1} with values {1, 2, 3} give
   * k1=3, k2=2 in that order.
   */
  private final void preRead()
  {
    // This looks odd at first. The preXXX methods are called in every method
    if (_tempKeys != null) {
      // Null the links to save
      // memory
      Object[] pKeys = _tempKeys;
      Object[] pValues = _tempValues;
      _tempValues = null;
      // Cleared before the loop so the arrays are merged at most once, even if a put throws
      // partway.
      _tempKeys = null;

      // Now add the pending entries to the Map
      for (int i = 0; i < pKeys.length; ++i) {
        // Uses super.put, so the merge neither recurses into preWrite nor marks the map dirty.
        super.put(pKeys[i], pValues[i]);
      }
    }
  }

  private final void preWrite()
  {
    // The merge comes first so the change applies to the full contents, and the dirty mark follows
    // with a null field name.
    preRead();
    jdoMakeDirty(null);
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

  public boolean containsKey(Object obj)
  {
    preRead();
    return super.containsKey(obj);
  }

  public boolean containsValue(Object obj)
  {
    preRead();
    return super.containsValue(obj);
  }

  public Set entrySet()
  {
    preRead();
    // The view is wrapped in TrackedSet, given this map and the superclass entry set.
    return new TrackedSet(this, super.entrySet());
  }

  public Object get(Object obj)
  {
    preRead();
    // Without the merge, a key given only through tempSet would read as absent.
    return super.get(obj);
  }

  public boolean isEmpty()
  {
    preRead();
    return super.isEmpty();
  }

  public Set keySet()
  {
    preRead();
    return new TrackedSet(this, super.keySet());
  }

  public Object put(Object obj1, Object obj2)
  {
    preWrite();
    return super.put(obj1, obj2);
  }

  public void putAll(Map obj)
  {
    preWrite();
    super.putAll(obj);
  }

  public Object remove(Object obj)
  {
    preWrite();
    return super.remove(obj);
  }

  public int size()
  {
    preRead();
    return super.size();
  }

  public Collection values()
  {
    preRead();
    return new TrackedSet(this, super.values());
  }

  public boolean equals(Object obj)
  {
    preRead();
    // Pending entries must be merged first, or a map filled only through tempSet would compare as
    // empty.
    return super.equals(obj);
  }

  public int hashCode()
  {
    preRead();
    return super.hashCode();
  }

  public String toString()
  {
    preRead();
    return super.toString();
  }

  public StateManager getStateManager()
  {
    return jdoStateManager;
  }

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

  public void jdoCopyField(com.midaza.rt.db.TrackedObject obj, int index)
  {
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
    // Reached through preWrite with a null name from put, putAll, remove and clear.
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
