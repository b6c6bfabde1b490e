/*
 * Properties table persisted through JDO whose stored entries can be parked in two parallel arrays
 * by tempSet and are copied into the table only on first use. Every read override runs preRead
 * before delegating to Properties. Every write override runs preWrite, which loads the parked
 * entries and then reports the change through jdoMakeDirty. Views from keySet, entrySet and values
 * come back wrapped in TrackedSet with this object as owner. The state manager and flag fields,
 * plus the jdo methods that forward to TrackedObjectHelper, are the persistence hooks that helper
 * works with.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

public class TrackedProperties extends java.util.Properties
    implements com.midaza.rt.db.tracked.TrackedJavaProperties {
    /**
     * Transient, so it is not serialized; setStateManager is the only shown code that assigns it,
     * and jdoReplaceFlags reads it only when it is non-null.
     */
    private transient javax.jdo.spi.StateManager jdoStateManager;

    /**
     * Transient like the state manager; jdoReplaceFlags refreshes it from the manager when one is
     * attached.
     */
    private transient byte jdoFlags;

    /**
     * Parks entries without touching the table or marking the object dirty. The arrays are kept by
     * reference and must pair up index for index, with values at least as long as keys. A second
     * call before any read replaces the first pair, so the entries parked by the first call are
     * dropped.
     */
    public final void tempSet(Object[] keys, Object[] values) {
        _tempKeys = keys;
        _tempValues = values;
    }

    /**
     * Returns the parked keys, or null once preRead has consumed them.
     */
    public final Object[] tempKeysGet() {
        return _tempKeys;
    }

    public final Object[] tempValuesGet() {
        return _tempValues;
    }

    /**
     * Copies the parked entries into the table once, through super.put, so the copy neither
     * re-enters this class's put nor marks the object dirty. Example: keys {"a", null, "b"} with
     * values {"1", "x", "2"} leave the table holding a=1 and b=2.
     */
    protected final void preRead() {
        if (_tempKeys != null) {
            Object[] keys = _tempKeys;
            Object[] values = _tempValues;
            // Both fields are cleared before the loop so that a re-entrant call, such as the
            // rehash a growing Hashtable triggers inside super.put, finds nothing parked and
            // returns at once.
            _tempValues = null;
            _tempKeys = null;

            for (int i = 0; i < keys.length; i++) {
                // A null key is skipped together with the value at the same index.
                if (keys[i] != null) {
                    super.put(keys[i], values[i]);
                }
            }
        }
    }

    /**
     * Loading comes first so the change applies on top of the stored entries; otherwise a later
     * preRead would put the parked values back over it.
     */
    protected final void preWrite() {
        preRead();
        // A null field name reports the whole object as changed rather than one field.
        jdoMakeDirty(null);
    }

    public java.lang.Object setProperty(java.lang.String key,
        java.lang.String value) {
        preWrite();

        return super.setProperty(key, value);
    }

    /**
     * Parked entries are loaded before the stream is read, so an entry from the stream replaces a
     * parked one with the same key.
     */
    public void load(java.io.InputStream inputStream)
        throws java.io.IOException {
        preRead();
        super.load(inputStream);
    }

    /**
     * Treated as a write, so the object is marked dirty here as well as in store.
     */
    public void save(java.io.OutputStream outputStream, java.lang.String str) {
        preWrite();
        super.save(outputStream, str);
    }

    public void store(java.io.OutputStream outputStream, java.lang.String str)
        throws java.io.IOException {
        preWrite();
        super.store(outputStream, str);
    }

    public java.lang.String getProperty(java.lang.String str) {
        preRead();

        return super.getProperty(str);
    }

    public java.lang.String getProperty(java.lang.String key,
        java.lang.String defaultValue) {
        preRead();

        return super.getProperty(key, defaultValue);
    }

    public java.util.Enumeration propertyNames() {
        preRead();

        return super.propertyNames();
    }

    public void list(java.io.PrintStream printStream) {
        preRead();
        super.list(printStream);
    }

    public void list(java.io.PrintWriter printWriter) {
        preRead();
        super.list(printWriter);
    }

    public int size() {
        preRead();

        return super.size();
    }

    public boolean isEmpty() {
        preRead();

        return super.isEmpty();
    }

    public java.util.Enumeration keys() {
        preRead();

        return super.keys();
    }

    public java.util.Enumeration elements() {
        preRead();

        return super.elements();
    }

    public boolean contains(java.lang.Object object) {
        preRead();

        return super.contains(object);
    }

    public boolean containsValue(java.lang.Object object) {
        preRead();

        return super.containsValue(object);
    }

    public boolean containsKey(java.lang.Object object) {
        preRead();

        return super.containsKey(object);
    }

    public java.lang.Object get(java.lang.Object object) {
        preRead();

        return super.get(object);
    }

    public java.lang.Object put(java.lang.Object key,
        java.lang.Object value) {
        preWrite();

        return super.put(key, value);
    }

    public java.lang.Object remove(java.lang.Object object) {
        preWrite();

        return super.remove(object);
    }

    public void putAll(java.util.Map map) {
        preWrite();
        super.putAll(map);
    }

    public void clear() {
        preWrite();
        super.clear();
    }

    public java.lang.Object clone() {
        preRead();

        return super.clone();
    }

    public java.lang.String toString() {
        preRead();

        return super.toString();
    }

    /**
     * The key view is wrapped with this object as owner, as are entrySet and values below, so
     * calls on these views pass through TrackedSet rather than going straight to the table.
     */
    public java.util.Set keySet() {
        preRead();

        return new com.midaza.rt.db.tracked.TrackedSet(this, super.keySet());
    }

    public java.util.Set entrySet() {
        preRead();

        return new com.midaza.rt.db.tracked.TrackedSet(this, super.entrySet());
    }

    public java.util.Collection values() {
        preRead();

        return new com.midaza.rt.db.tracked.TrackedSet(this, super.values());
    }

    /**
     * Parked entries are loaded first so equality and hash codes reflect the full stored content,
     * not a table that is still empty.
     */
    public boolean equals(java.lang.Object object) {
        preRead();

        return super.equals(object);
    }

    public int hashCode() {
        preRead();

        return super.hashCode();
    }

    /**
     * Hashtable calls this while growing, including during preRead's own super.put calls; the
     * fields are cleared by then, so this nested preRead does nothing.
     */
    protected void rehash() {
        preRead();
        super.rehash();
    }

    public javax.jdo.spi.StateManager getStateManager() {
        return jdoStateManager;
    }

    public void setStateManager(javax.jdo.spi.StateManager sm) {
        jdoStateManager = sm;
    }

    public byte getJdoFlags() {
        return jdoFlags;
    }

    public void setJdoFlags(byte flags) {
        jdoFlags = flags;
    }

    /**
     * Always throws, so copying a single field between tracked objects is not supported here;
     * jdoCopyFields forwards to TrackedObjectHelper instead.
     */
    public void jdoCopyField(TrackedObject other, int index) {
        throw new RuntimeException("jdoCopyField() not implemented");
    }

    /**
     * Leaves the flags as they are when no state manager is attached.
     */
    public void jdoReplaceFlags() {
        if (jdoStateManager != null) {
            jdoFlags = jdoStateManager.replacingFlags(this);
        }
    }

    /**
     * This and the remaining jdo methods forward to TrackedObjectHelper with this object as the
     * first argument, so their behavior lives in that helper.
     */
    public javax.jdo.PersistenceManager jdoGetPersistenceManager() {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoGetPersistenceManager(this);
    }

    public void jdoReplaceStateManager(
        javax.jdo.spi.StateManager replacing)
        throws java.lang.SecurityException {
        com.midaza.rt.db.tracked.TrackedObjectHelper.jdoReplaceStateManager(this,
            replacing, jdoStateManager);
    }

    public void jdoProvideField(int providing) {
        com.midaza.rt.db.tracked.TrackedObjectHelper.jdoProvideField(this, providing);
    }

    public void jdoProvideFields(int[] fields) {
        com.midaza.rt.db.tracked.TrackedObjectHelper.jdoProvideFields(this, fields);
    }

    public void jdoReplaceField(int replacing) {
        com.midaza.rt.db.tracked.TrackedObjectHelper.jdoReplaceField(this, replacing);
    }

    public void jdoReplaceFields(int[] fields) {
        com.midaza.rt.db.tracked.TrackedObjectHelper.jdoReplaceFields(this, fields);
    }

    public void jdoCopyFields(Object other, int[] fields) {
        com.midaza.rt.db.tracked.TrackedObjectHelper.jdoCopyFields(this, other, fields);
    }

    /**
     * Called by preWrite before every change, always with a null field name there.
     */
    public void jdoMakeDirty(String fieldName) {
        com.midaza.rt.db.tracked.TrackedObjectHelper.jdoMakeDirty(this, fieldName);
    }

    public Object jdoGetObjectId() {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoGetObjectId(this);
    }

    public Object jdoGetTransactionalObjectId() {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoGetTransactionalObjectId(this);
    }

    public boolean jdoIsDirty() {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoIsDirty(this);
    }

    public boolean jdoIsTransactional() {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoIsTransactional(this);
    }

    public boolean jdoIsPersistent() {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoIsPersistent(this);
    }

    public boolean jdoIsNew() {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoIsNew(this);
    }

    public boolean jdoIsDeleted() {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoIsDeleted(this);
    }

    public javax.jdo.spi.PersistenceCapable jdoNewInstance(
        javax.jdo.spi.StateManager sm) {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoNewInstance(this, sm);
    }

    public javax.jdo.spi.PersistenceCapable jdoNewInstance(
        javax.jdo.spi.StateManager sm, Object oid) {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoNewInstance(this, sm, oid);
    }

    public Object jdoNewObjectIdInstance() {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoNewObjectIdInstance(this);
    }

    public Object jdoNewObjectIdInstance(String key) {
        return com.midaza.rt.db.tracked.TrackedObjectHelper.jdoNewObjectIdInstance(this,
            key);
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        com.midaza.rt.db.tracked.TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this,
            oid);
    }

    public void jdoCopyKeyFieldsToObjectId(
        javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier supplier,
        Object oid) {
        com.midaza.rt.db.tracked.TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this,
            supplier, oid);
    }

    public void jdoCopyKeyFieldsFromObjectId(
        javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer consumer,
        Object oid) {
        com.midaza.rt.db.tracked.TrackedObjectHelper.jdoCopyKeyFieldsFromObjectId(this,
            consumer, oid);
    }

    /**
     * Temporary storage area for values when this object loaded.
     */
    private Object[] _tempKeys;
    /**
     * Parallel to _tempKeys: the value at each index belongs to the key at the same index, and
     * both fields become null together once consumed.
     */
    private Object[] _tempValues;
    private static final long serialVersionUID = -702121730697179136L;
}
