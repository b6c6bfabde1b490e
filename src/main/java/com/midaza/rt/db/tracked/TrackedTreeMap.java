/*
 * Keeps a TreeMap whose contents can arrive as two parallel arrays, held pending and loaded only
 * when the map is first used. Every read calls preRead, which loads the pending pairs. Every write
 * calls preWrite, which loads them and then calls jdoMakeDirty. Views from entrySet, keySet and
 * values are wrapped in TrackedSet, and headMap, subMap and tailMap views in TrackedSubMap, each
 * with this map as owner. The JDO methods keep the state manager and flags in transient fields and
 * hand most other work to TrackedObjectHelper.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class TrackedTreeMap extends TreeMap implements TrackedJavaMap, SortedMap {
    private transient StateManager jdoStateManager;
    private transient byte jdoFlags;

    /**
     * Pending keys, paired by index with the pending values; both are null once loaded or when
     * nothing is pending.
     */
    private Object[] _tempKeys;
    private Object[] _tempValues;

    /**
     * Replaces any pairs still pending without loading them and keeps entries already in the map.
     * The new pairs are merged on the next access, where a pending key replaces the value of an
     * equal existing key.
     */
    public final void tempSet(Object[] keys, Object[] values) {
	_tempKeys = keys;
	_tempValues = values;
    }

    /**
     * Returns null once a read or write has loaded the pending pairs.
     */
    public final Object[] tempKeysGet() {
	return _tempKeys;
    }

    public final Object[] tempValuesGet() {
	return _tempValues;
    }

    // Moves the pending key/value pairs into the map on first access
    protected final void preRead() {
	// values must hold at least keys.length entries. Null keys are skipped together with their
	// values: keys {a, null, b} with values {1, 2, 3} load a=1 and b=3.
	if (_tempKeys != null) {
	    Object[] keys = _tempKeys, values = _tempValues;
	    // The fields are cleared before loading, so later calls skip the loop. super.put is used
	    // rather than put so loading neither re-enters preRead nor calls jdoMakeDirty.
	    _tempKeys = _tempValues = null;
	    for (int i = 0; i < keys.length; i++) {
		if (keys[i] != null) {
		    super.put(keys[i], values[i]);
		}
	    }
	}
    }

    protected final void preWrite() {
	// Loading comes before the change so the change is not overwritten. Without it, put(k, 2) with
	// k=1 pending would store 2, and the later load would put k=1 back.
	preRead();
	jdoMakeDirty(null);
    }

    public void clear() {
	preWrite();
	super.clear();
    }

    public Object clone() {
	// The copy is made after loading, so every pair is already in its tree and its pending arrays
	// are null.
	preRead();
	return super.clone();
    }

    public boolean containsKey(Object key) {
	preRead();
	return super.containsKey(key);
    }

    public boolean containsValue(Object value) {
	preRead();
	return super.containsValue(value);
    }

    public Set entrySet() {
	preRead();
	// Wrapped in TrackedSet with this map as owner, as keySet and values are.
	return new TrackedSet(this, super.entrySet());
    }

    /**
     * Retrieve member value by the key
     *
     * @return null if there is no element with such key
     */
    public Object get(Object key) {
	preRead();
	return super.get(key);
    }

    public boolean isEmpty() {
	preRead();
	return super.isEmpty();
    }


    public Set keySet() {
	preRead();
	return new TrackedSet(this, super.keySet());
    }

    /**
     * Insert new member into the map
     *
     * @return previous element with the same key, if any, null otherwise
     */
    public Object put(Object key, Object value) {
	preWrite();
	return super.put(key, value);
    }

    public void putAll(Map map) {
	preWrite();
	super.putAll(map);
    }

    /**
     * Remove member from the map
     *
     * @return removed element, or null if there is no such element
     */
    public Object remove(Object key) {
	preWrite();
	return super.remove(key);
    }

    public int size() {
	preRead();
	return super.size();
    }


    public Collection values() {
	preRead();
	return new TrackedSet(this, super.values());
    }

    public Object firstKey() {
	preRead();
	return super.firstKey();
    }

    public SortedMap headMap(Object toKey) {
	preRead();
	// Wrapped in TrackedSubMap with this map as owner, as subMap and tailMap with two and one key
	// arguments are.
	return new TrackedSubMap(this, super.headMap(toKey));
    }

    public Object lastKey() {
	preRead();
	return super.lastKey();
    }

    public SortedMap subMap(Object fromKey, Object toKey) {
	preRead();
	return new TrackedSubMap(this, super.subMap(fromKey, toKey));
    }

    public SortedMap tailMap(Object fromKey) {
	preRead();
	return new TrackedSubMap(this, super.tailMap(fromKey));
    }

    // The navigable methods of TreeMap load the pending pairs first, as the sorted ones do; the
    // poll methods remove and so mark the map dirty.

    public Map.Entry firstEntry() {
	preRead();
	return super.firstEntry();
    }

    public Map.Entry lastEntry() {
	preRead();
	return super.lastEntry();
    }

    public Map.Entry lowerEntry(Object key) {
	preRead();
	return super.lowerEntry(key);
    }

    public Object lowerKey(Object key) {
	preRead();
	return super.lowerKey(key);
    }

    public Map.Entry floorEntry(Object key) {
	preRead();
	return super.floorEntry(key);
    }

    public Object floorKey(Object key) {
	preRead();
	return super.floorKey(key);
    }

    public Map.Entry ceilingEntry(Object key) {
	preRead();
	return super.ceilingEntry(key);
    }

    public Object ceilingKey(Object key) {
	preRead();
	return super.ceilingKey(key);
    }

    public Map.Entry higherEntry(Object key) {
	preRead();
	return super.higherEntry(key);
    }

    public Object higherKey(Object key) {
	preRead();
	return super.higherKey(key);
    }

    public NavigableSet navigableKeySet() {
	preRead();
	// Returned as TreeMap's own view, not wrapped, so changes made through it reach the map
	// without a jdoMakeDirty call. The same holds for descendingKeySet, descendingMap, and the
	// subMap, headMap and tailMap that take inclusive flags.
	return super.navigableKeySet();
    }

    public NavigableSet descendingKeySet() {
	preRead();
	return super.descendingKeySet();
    }

    public NavigableMap descendingMap() {
	preRead();
	return super.descendingMap();
    }

    public NavigableMap subMap(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive) {
	preRead();
	return super.subMap(fromKey, fromInclusive, toKey, toInclusive);
    }

    public NavigableMap headMap(Object toKey, boolean inclusive) {
	preRead();
	return super.headMap(toKey, inclusive);
    }

    public NavigableMap tailMap(Object fromKey, boolean inclusive) {
	preRead();
	return super.tailMap(fromKey, inclusive);
    }

    public Map.Entry pollFirstEntry() {
	preWrite();
	return super.pollFirstEntry();
    }

    public Map.Entry pollLastEntry() {
	preWrite();
	return super.pollLastEntry();
    }

    public boolean equals(Object o) {
	// Loading first makes equality, hash code and text cover pending pairs, so a map with pairs
	// still pending equals a plain map holding the same entries.
	preRead();
	return super.equals(o);
    }

    public int hashCode() {
	preRead();
	return super.hashCode();
    }

    public String toString() {
	preRead();
	return super.toString();
    }


    public StateManager getStateManager() {
	return jdoStateManager;
    } 
     
    public void setStateManager(StateManager stateManager) {
	jdoStateManager = stateManager;
    } 
     
    public byte getJdoFlags() {
	return jdoFlags;
    } 

    public void setJdoFlags(byte flags) {
	jdoFlags = flags;
    } 
    
    public void jdoCopyField(TrackedObject to, int fieldNumber) { 
	// Throws a RuntimeException on every call.
	throw new RuntimeException("jdoCopyField() not implemented");
    } 

    public void jdoReplaceFlags() { 
	// With no state manager the flags keep their current value.
	if (jdoStateManager != null) { 
	    jdoFlags = jdoStateManager.replacingFlags(this);
	} 
    } 
    
    public PersistenceManager jdoGetPersistenceManager() { 
	return TrackedObjectHelper.jdoGetPersistenceManager(this);
    } 
    
    public void jdoReplaceStateManager(StateManager sm) throws SecurityException { 
	// The current manager is passed along with the new one.
	TrackedObjectHelper.jdoReplaceStateManager(this, sm, jdoStateManager);
    } 
    
    public void jdoProvideField(int fieldNumber) { 
	TrackedObjectHelper.jdoProvideField(this, fieldNumber);
    } 

    public void jdoProvideFields(int[] fieldNumbers) {
	TrackedObjectHelper.jdoProvideFields(this, fieldNumbers);
    } 

    public void jdoReplaceField(int fieldNumber) { 
	TrackedObjectHelper.jdoReplaceField(this, fieldNumber);
    } 

    public void jdoReplaceFields(int[] fieldNumbers) { 
	TrackedObjectHelper.jdoReplaceFields(this, fieldNumbers);
    } 

    public void jdoCopyFields(Object other, int[] fieldNumbers) { 
	TrackedObjectHelper.jdoCopyFields(this, other, fieldNumbers);
    } 

    public void jdoMakeDirty(String fieldName) { 
	// preWrite calls this with a null field name before each change.
	TrackedObjectHelper.jdoMakeDirty(this, fieldName);
    } 

    public Object jdoGetObjectId() { 
	return TrackedObjectHelper.jdoGetObjectId(this);
    } 

    public Object jdoGetTransactionalObjectId() {
	return TrackedObjectHelper.jdoGetTransactionalObjectId(this);
    } 

    public boolean jdoIsDirty() { 
	return TrackedObjectHelper.jdoIsDirty(this);
    } 

    public boolean jdoIsTransactional() { 
	return TrackedObjectHelper.jdoIsTransactional(this);
    } 

    public boolean jdoIsPersistent() { 
	return TrackedObjectHelper.jdoIsPersistent(this);
    } 

    public boolean jdoIsNew() { 
	return TrackedObjectHelper.jdoIsNew(this);
    } 

    public boolean jdoIsDeleted() { 
	return TrackedObjectHelper.jdoIsDeleted(this);
    } 

    public PersistenceCapable jdoNewInstance(StateManager sm) {
	return TrackedObjectHelper.jdoNewInstance(this, sm);
    } 

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
	return TrackedObjectHelper.jdoNewInstance(this, sm, oid);
    } 

    public Object jdoNewObjectIdInstance() {
	return TrackedObjectHelper.jdoNewObjectIdInstance(this);
    } 

    public Object jdoNewObjectIdInstance(String key) {
	return TrackedObjectHelper.jdoNewObjectIdInstance(this, key);
    } 

    public void jdoCopyKeyFieldsToObjectId(Object oid) { 
	TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, oid);
    } 

    public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier fs, Object oid) { 
	TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, fs, oid);
    } 

    public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer fc, Object oid) { 
	TrackedObjectHelper.jdoCopyKeyFieldsFromObjectId(this, fc, oid);
    } 
}
