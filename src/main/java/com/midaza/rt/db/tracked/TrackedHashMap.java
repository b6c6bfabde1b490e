/*
 * A HashMap that can hold a pending batch of entries, loads them only when the map is first used,
 * and tells its state manager before any change. tempSet stores parallel key and value arrays.
 * Every overridden read calls preRead, which moves the pending pairs into the underlying map, and
 * every overridden write calls preWrite, which does the same and then calls jdoMakeDirty(null).
 * Key, entry and value views come back wrapped in TrackedSet with this map as the first argument,
 * and persistence calls are forwarded to TrackedObjectHelper.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class TrackedHashMap extends HashMap implements TrackedJavaMap {
    private transient StateManager jdoStateManager;
    private transient byte jdoFlags;
    private Object[] _tempKeys = null;
    private Object[] _tempValues = null;

    /**
     * Replaces any pending batch without loading the old one and without marking the map dirty.
     * The arrays are kept by reference, so changing them before the first read changes what gets
     * loaded.
     */
    public final void tempSet(Object[] keys, Object[] values) {
        _tempKeys = keys;
        _tempValues = values;
    }

    /**
     * Returns the pending array itself, or null once preRead has loaded it.
     */
    public final Object[] tempKeysGet() {
        return _tempKeys;
    }

    public final Object[] tempValuesGet() {
        return _tempValues;
    }

    private final void preRead() {
        // Only _tempKeys triggers loading. If values is null or shorter than keys, the loop
        // throws, and the pairs not yet put are lost because the fields were already cleared.
        // Example: keys {a, b} with values {1, 2} gives a→1 and b→2 on the first get; a repeated
        // key keeps its last value.
        if (_tempKeys != null) {
            // Be re-entrant friendly - important!
            Object[] keys = _tempKeys;
            Object[] values = _tempValues;
            // Because the fields are cleared before the loop, a call back into this map during
            // loading, such as from a key's hashCode or equals, finds nothing pending and does not
            // load the batch twice.
            _tempKeys = null;
            _tempValues = null;
            for (int i = 0; i < keys.length; ++i) {
               // Parent gets called directly - this is unmanaged
               super.put(keys[i], values[i]);
            }
        }
    }

    /**
     * The super.put calls in preRead skip dirty marking, so loading never reports a change; only
     * the write itself does.
     */
    private final void preWrite() {
        preRead();
        jdoMakeDirty(null);
    }

    public void clear() {
        // Loading before clearing keeps the pending entries from reappearing on the next read
        // after the clear.
        preWrite();
        super.clear();
    }

    public Object clone() {
        // After preRead both temp fields are null, so the clone holds the former pending pairs as
        // ordinary entries and has nothing pending.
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
        return new TrackedSet(this, super.entrySet());
    }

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

    public Object put(Object key, Object value) {
        preWrite();
        return super.put(key, value);
    }

    public void putAll(Map map) {
        preWrite();
        super.putAll(map);
    }

    public Object remove(Object key) {
        preWrite();
        return super.remove(key);
    }

    public int size() {
        // Without preRead, size and isEmpty would count only loaded entries; for example, an empty
        // map would report 0 right after tempSet.
        preRead();
        return super.size();
    }

    public Collection values() {
        preRead();
        return new TrackedSet(this, super.values());
    }

    public boolean equals(Object obj) {
        // Equality, hash code and text form all include the pending entries, because those are
        // loaded first.
        preRead();
        return super.equals(obj);
    }

    public int hashCode() {
        preRead();
        return super.hashCode();
    }

    public String toString() {
        preRead();
        return super.toString();
    }

    /* PersistenceCapable methods */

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

    public void jdoCopyField(TrackedObject other, int fieldNumber) {
        throw new RuntimeException("jdoCopyField() not implemented");
    }

    public void jdoReplaceFlags() {
        // Flags are refreshed only while a state manager is attached.
        if (jdoStateManager != null) {
            jdoFlags = jdoStateManager.replacingFlags(this);
        }
    }

    public PersistenceManager jdoGetPersistenceManager() {
        return TrackedObjectHelper.jdoGetPersistenceManager(this);
    }

    public void jdoReplaceStateManager(StateManager stateManager) throws SecurityException {
        TrackedObjectHelper.jdoReplaceStateManager(this, stateManager, jdoStateManager);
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

    public PersistenceCapable jdoNewInstance(StateManager stateManager) {
       return TrackedObjectHelper.jdoNewInstance(this, stateManager);
    }

    public PersistenceCapable jdoNewInstance(StateManager stateManager, Object oid) {
       return TrackedObjectHelper.jdoNewInstance(this, stateManager, oid);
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

    public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier supplier, Object oid) {
       TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, supplier, oid);
    }

    public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer consumer, Object oid) {
       TrackedObjectHelper.jdoCopyKeyFieldsFromObjectId(this, consumer, oid);
    }
}
