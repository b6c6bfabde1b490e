/*
 * A BitSet that can hold a staged array of Boolean values and apply them to its bits on first
 * access, and that also acts as a JDO persistence-capable object. Query methods call preRead,
 * which applies any staged values. Mutating methods call preWrite, which applies them and then
 * marks the object dirty through jdoMakeDirty before the superclass changes the bits. JDO state
 * sits in two transient fields, and most JDO callbacks forward to TrackedObjectHelper with this
 * set as the first argument.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.BitSet;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class TrackedBitSet extends BitSet implements TrackedJavaBitSet {
    /**
     * Staged bit values indexed by bit position; null once applied or when nothing was staged.
     */
    private Boolean[] _tempObjs = null;

    /**
     * The cast needs a Boolean array; any other array type throws ClassCastException here rather
     * than on first access.
     */
    public final void tempSet(Object[] objs) {
        _tempObjs = (Boolean[]) objs;
    }

    public final Object[] tempGet() {
        return _tempObjs;
    }

    /**
     * Applies staged values once, clearing the field first so later calls do nothing. Bit i is set
     * to element i, overwriting what was there: staged [TRUE, FALSE, TRUE] sets bits 0 and 2 and
     * clears bit 1, so length() becomes 3. A null element throws NullPointerException from
     * booleanValue.
     */
    private final void preRead() {
        Boolean[] objs;

        if (_tempObjs != null) {
            objs = _tempObjs;
            _tempObjs = null;
            for (int i = 0; i < objs.length; i++) super.set(i, objs[i].booleanValue());
        }
    }

    /**
     * Staged values are applied before marking dirty, so the mutation that follows works on the
     * complete bit pattern.
     */
    private final void preWrite() {
        preRead();
        jdoMakeDirty(null);
    }

    public void flip(int index) {
        preWrite();
        super.flip(index);
    }

    public void flip(int fromIndex, int toIndex) {
        preWrite();
        super.flip(fromIndex, toIndex);
    }

    public void set(int index) {
        preWrite();
        super.set(index);
    }

    public void set(int index, boolean value) {
        preWrite();
        super.set(index, value);
    }

    public void set(int fromIndex, int toIndex) {
        preWrite();
        super.set(fromIndex, toIndex);
    }

    public void set(int fromIndex, int toIndex, boolean value) {
        preWrite();
        super.set(fromIndex, toIndex, value);
    }

    public void clear(int index) {
        preWrite();
        super.clear(index);
    }

    public void clear(int fromIndex, int toIndex) {
        preWrite();
        super.clear(fromIndex, toIndex);
    }

    public void clear() {
        preWrite();
        super.clear();
    }

    public boolean get(int index) {
        preRead();
        return super.get(index);
    }

    /**
     * The returned range is a new BitSet that the superclass builds from the already loaded bits.
     */
    public BitSet get(int fromIndex, int toIndex) {
        preRead();
        return super.get(fromIndex, toIndex);
    }

    public int nextSetBit(int fromIndex) {
        preRead();
        return super.nextSetBit(fromIndex);
    }

    public int nextClearBit(int fromIndex) {
        preRead();
        return super.nextClearBit(fromIndex);
    }

    public int length() {
        preRead();
        return super.length();
    }

    public boolean isEmpty() {
        preRead();
        return super.isEmpty();
    }

    public boolean intersects(BitSet set) {
        preRead();
        return super.intersects(set);
    }

    public int cardinality() {
        preRead();
        return super.cardinality();
    }

    public void and(BitSet set) {
        preWrite();
        super.and(set);
    }

    public void or(BitSet set) {
        preWrite();
        super.or(set);
    }

    public void xor(BitSet set) {
        preWrite();
        super.xor(set);
    }

    public void andNot(BitSet set) {
        preWrite();
        super.andNot(set);
    }

    public int hashCode() {
        preRead();
        return super.hashCode();
    }

    /**
     * Loads first, though the superclass result is the space allocated in bits, not the index of
     * the highest set bit.
     */
    public int size() {
        preRead();
        return super.size();
    }

    public boolean equals(Object obj) {
        preRead();
        return super.equals(obj);
    }

    /**
     * Loads first, so the copy carries the applied bits and no pending array.
     */
    public Object clone() {
        preRead();
        return super.clone();
    }

    public String toString() {
        preRead();
        return super.toString();
    }

    /**
     * Fixed stream version used by Java serialization for this class.
     */
    private static final long serialVersionUID = 921669483416819179L;

    /**
     * Transient, so Java serialization leaves out the state manager and flags.
     */
    private transient StateManager jdoStateManager;
    private transient byte jdoFlags;

    public StateManager getStateManager() {
        return jdoStateManager;
    }

    public void setStateManager(StateManager sm) {
        this.jdoStateManager = sm;
    }

    public byte getJdoFlags() {
        return jdoFlags;
    }

    public void setJdoFlags(byte flags) {
        this.jdoFlags = flags;
    }

    /**
     * Always throws; copying a single field is not supported here.
     */
    public void jdoCopyField(TrackedObject obj, int index) {
        throw new RuntimeException("jdoCopyField() not implemented");
    }

    /**
     * Flags stay unchanged while no state manager is set.
     */
    public void jdoReplaceFlags() {
        if (jdoStateManager != null) {
            jdoFlags = jdoStateManager.replacingFlags(this);
        }
    }

    public PersistenceManager jdoGetPersistenceManager() {
        return TrackedObjectHelper.jdoGetPersistenceManager(this);
    }

    public void jdoReplaceStateManager(StateManager sm) throws SecurityException {
        TrackedObjectHelper.jdoReplaceStateManager(this, sm, jdoStateManager);
    }

    public void jdoProvideField(int index) {
        TrackedObjectHelper.jdoProvideField(this, index);
    }

    public void jdoProvideFields(int[] indices) {
        TrackedObjectHelper.jdoProvideFields(this, indices);
    }

    public void jdoReplaceField(int index) {
        TrackedObjectHelper.jdoReplaceField(this, index);
    }

    public void jdoReplaceFields(int[] indices) {
        TrackedObjectHelper.jdoReplaceFields(this, indices);
    }

    public void jdoCopyFields(Object obj, int[] indices) {
        TrackedObjectHelper.jdoCopyFields(this, obj, indices);
    }

    /**
     * preWrite calls this with a null field name before every mutation.
     */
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

    public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer fc, Object key) {
        TrackedObjectHelper.jdoCopyKeyFieldsFromObjectId(this, fc, key);
    }
}
