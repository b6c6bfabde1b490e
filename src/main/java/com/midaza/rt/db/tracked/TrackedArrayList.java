/*
 * An ArrayList that can hold a staged element array and copy it in only on first access, and that
 * also acts as a JDO persistence-capable object. Every read method calls preRead, which moves any
 * staged elements into the list. Every mutating method calls preWrite, which does the same and
 * then marks the object dirty through jdoMakeDirty before the superclass changes the data. The JDO
 * state manager and flags sit in two transient fields, and most JDO callbacks forward to
 * TrackedObjectHelper with this list as the first argument. Iterators and sublists come back
 * wrapped together with this list.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class TrackedArrayList extends ArrayList implements TrackedJavaCollection {
    /**
     * Staged elements not yet copied into the list; null once loaded or when nothing was staged.
     */
    private Object[] _tempObjs = null;

    /**
     * Replaces any pending array without loading the previous one, which is then dropped; the
     * array itself is kept until the next access.
     */
    @Override
    public final void tempSet(Object[] objs) {
        _tempObjs = objs;
    }

    /**
     * Returns the staged array only while it is still pending; after any read or write it returns
     * null.
     */
    @Override
    public final Object[] tempGet() {
        return _tempObjs;
    }

    /**
     * Loads the staged elements once: the field is cleared before copying, so a later call finds
     * null and does nothing. Element i is inserted at index i, so staged elements end up ahead of
     * anything already in the list; staged [a, b] over existing [x] gives [a, b, x].
     */
    protected final void preRead() {
        Object[] objs;
        if (_tempObjs != null) {
            objs = _tempObjs;
            _tempObjs = null;
            ensureCapacity(objs.length);
            for (int i = 0; i < objs.length; i++) super.add(i, objs[i]);
        }
    }

    /**
     * Loading must come before marking dirty and before the caller's superclass mutation, so the
     * change applies to the full contents; the null argument names no specific field.
     */
    protected final void preWrite() {
        preRead();
        jdoMakeDirty(null);
    }

    @Override
    public void add(int index, Object element) {
        preWrite();
        super.add(index, element);
    }

    @Override
    public boolean add(Object o) {
        preWrite();
        return super.add(o);
    }

    @Override
    public boolean addAll(Collection c) {
        preWrite();
        return super.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection c) {
        preWrite();
        return super.addAll(index, c);
    }

    @Override
    public void clear() {
        preWrite();
        super.clear();
    }

    /**
     * Loads first, so the copy holds the staged elements in its list rather than in a pending
     * array.
     */
    @Override
    public Object clone() {
        preRead();
        return super.clone();
    }

    @Override
    public boolean contains(Object elem) {
        preRead();
        return super.contains(elem);
    }

    @Override
    public Object get(int index) {
        preRead();
        return super.get(index);
    }

    @Override
    public int indexOf(Object elem) {
        preRead();
        return super.indexOf(elem);
    }

    @Override
    public boolean isEmpty() {
        preRead();
        return super.isEmpty();
    }

    @Override
    public int lastIndexOf(Object elem) {
        preRead();
        return super.lastIndexOf(elem);
    }

    @Override
    public Object remove(int index) {
        preWrite();
        return super.remove(index);
    }

    protected void removeRange(int fromIndex, int toIndex) {
        preWrite();
        super.removeRange(fromIndex, toIndex);
    }

    @Override
    public Object set(int index, Object element) {
        preWrite();
        return super.set(index, element);
    }

    @Override
    public int size() {
        preRead();
        return super.size();
    }

    @Override
    public Object[] toArray() {
        preRead();
        return super.toArray();
    }

    @Override
    public Object[] toArray(Object[] a) {
        preRead();
        return super.toArray(a);
    }

    /**
     * Equality and hashing include staged elements because preRead has already loaded them.
     */
    @Override
    public boolean equals(Object o) {
        preRead();
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        preRead();
        return super.hashCode();
    }

    /**
     * The superclass iterator is passed to TrackedIterator along with this list; staged elements
     * are already loaded, so iteration sees them.
     */
    @Override
    public Iterator iterator() {
        preRead();
        return new TrackedIterator(this, super.iterator());
    }

    @Override
    public ListIterator listIterator() {
        preRead();
        return new TrackedListIterator(this, super.listIterator());
    }

    @Override
    public ListIterator listIterator(int index) {
        preRead();
        return new TrackedListIterator(this, super.listIterator(index));
    }

    /**
     * The view is created after loading, so its bounds are checked against the full contents.
     */
    @Override
    public List subList(int fromIndex, int toIndex) {
        preRead();
        return new TrackedSubList(this, super.subList(fromIndex, toIndex));
    }

    @Override
    public boolean containsAll(Collection c) {
        preRead();
        return super.containsAll(c);
    }

    @Override
    public boolean remove(Object o) {
        preWrite();
        return super.remove(o);
    }

    @Override
    public boolean removeAll(Collection c) {
        preWrite();
        return super.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection c) {
        preWrite();
        return super.retainAll(c);
    }

    public String toString() {
        preRead();
        return super.toString();
    }

    /**
     * Transient, so Java serialization leaves out the state manager and flags.
     */
    private transient StateManager jdoStateManager;
    private transient byte jdoFlags;

    @Override
    public StateManager getStateManager() {
        return jdoStateManager;
    }

    @Override
    public void setStateManager(StateManager sm) {
        this.jdoStateManager = sm;
    }

    @Override
    public byte getJdoFlags() {
        return jdoFlags;
    }

    @Override
    public void setJdoFlags(byte flags) {
        this.jdoFlags = flags;
    }

    /**
     * Always throws; copying a single field is not supported here.
     */
    @Override
    public void jdoCopyField(TrackedObject obj, int index) {
        throw new RuntimeException("jdoCopyField() not implemented");
    }

    /**
     * Without a state manager the flags are left unchanged.
     */
    @Override
    public void jdoReplaceFlags() {
        if (jdoStateManager != null) {
            jdoFlags = jdoStateManager.replacingFlags(this);
        }
    }

    @Override
    public PersistenceManager jdoGetPersistenceManager() {
        return TrackedObjectHelper.jdoGetPersistenceManager(this);
    }

    @Override
    public void jdoReplaceStateManager(StateManager sm) throws SecurityException {
        TrackedObjectHelper.jdoReplaceStateManager(this, sm, jdoStateManager);
    }

    @Override
    public void jdoProvideField(int index) {
        TrackedObjectHelper.jdoProvideField(this, index);
    }

    @Override
    public void jdoProvideFields(int[] indices) {
        TrackedObjectHelper.jdoProvideFields(this, indices);
    }

    @Override
    public void jdoReplaceField(int index) {
        TrackedObjectHelper.jdoReplaceField(this, index);
    }

    @Override
    public void jdoReplaceFields(int[] indices) {
        TrackedObjectHelper.jdoReplaceFields(this, indices);
    }

    @Override
    public void jdoCopyFields(Object obj, int[] indices) {
        TrackedObjectHelper.jdoCopyFields(this, obj, indices);
    }

    /**
     * preWrite calls this with a null field name before every mutation.
     */
    @Override
    public void jdoMakeDirty(String fieldName) {
        TrackedObjectHelper.jdoMakeDirty(this, fieldName);
    }

    @Override
    public Object jdoGetObjectId() {
        return TrackedObjectHelper.jdoGetObjectId(this);
    }

    @Override
    public Object jdoGetTransactionalObjectId() {
        return TrackedObjectHelper.jdoGetTransactionalObjectId(this);
    }

    @Override
    public boolean jdoIsDirty() {
        return TrackedObjectHelper.jdoIsDirty(this);
    }

    @Override
    public boolean jdoIsTransactional() {
        return TrackedObjectHelper.jdoIsTransactional(this);
    }

    @Override
    public boolean jdoIsPersistent() {
        return TrackedObjectHelper.jdoIsPersistent(this);
    }

    @Override
    public boolean jdoIsNew() {
        return TrackedObjectHelper.jdoIsNew(this);
    }

    @Override
    public boolean jdoIsDeleted() {
        return TrackedObjectHelper.jdoIsDeleted(this);
    }

    @Override
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        return TrackedObjectHelper.jdoNewInstance(this, sm);
    }

    @Override
    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        return TrackedObjectHelper.jdoNewInstance(this, sm, oid);
    }

    @Override
    public Object jdoNewObjectIdInstance() {
        return TrackedObjectHelper.jdoNewObjectIdInstance(this);
    }

    @Override
    public Object jdoNewObjectIdInstance(String key) {
        return TrackedObjectHelper.jdoNewObjectIdInstance(this, key);
    }

    @Override
    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, oid);
    }

    @Override
    public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier fs, Object oid) {
        TrackedObjectHelper.jdoCopyKeyFieldsToObjectId(this, fs, oid);
    }

    @Override
    public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer fc, Object key) {
        TrackedObjectHelper.jdoCopyKeyFieldsFromObjectId(this, fc, key);
    }

    /**
     * Creates one instance through the no-argument constructor by reflection; any failure
     * propagates as an exception.
     */
    public static void main(String[] args) throws Exception {
        TrackedArrayList.class.newInstance();
    }
}
