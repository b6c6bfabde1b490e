/*
 * Stack whose stored elements can be parked in an array by tempSet and are appended to the vector
 * only when the stack is first used. Each read override runs preRead before delegating to Stack.
 * Each write override runs preWrite, which loads the parked elements and then reports the change
 * through jdoMakeDirty. Iterators, list iterators and sublists are returned wrapped with this
 * object as owner. The inherited push, pop, peek, search and empty reach this class through
 * addElement, removeElementAt, size, elementAt and lastIndexOf in the JDK Stack, so those calls
 * also load and mark dirty.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Stack;

public class TrackedStack extends Stack
    implements com.midaza.rt.db.tracked.TrackedJavaCollection {
    /**
     * Transient, so it is not serialized; setStateManager is the only shown code that assigns it,
     * and jdoReplaceFlags reads it only when non-null.
     */
    private transient javax.jdo.spi.StateManager jdoStateManager;

    private transient byte jdoFlags;

    /**
     * Keeps the array by reference without loading it or marking the object dirty; a second call
     * before any read replaces the earlier array.
     */
    public final void tempSet(Object[] objs) {
        _tempObjs = objs;
    }

    /**
     * Returns the parked array, or null once preRead has consumed it.
     */
    public final Object[] tempGet() {
        return _tempObjs;
    }

    /**
     * Appends parked elements in array order, so objs[0] ends up at index 0, the bottom of the
     * stack, and the last element is what peek returns. Null elements are appended too, since
     * Vector accepts them. super.addElement is used so the load neither re-enters preWrite nor
     * marks the object dirty.
     */
    private final void preRead() {
        if (_tempObjs != null) {
            Object[] objs = _tempObjs;
            // Cleared before appending, so any later call finds nothing parked and never appends
            // the elements a second time.
            _tempObjs = null;

            for (int i = 0; i < objs.length; i++) {
                super.addElement(objs[i]);
            }
        }
    }

    /**
     * Loading comes first so a write works against the stored elements. Example: with {a, b}
     * parked and nothing loaded, set(1, x) would be out of range; after loading it replaces b.
     */
    private final void preWrite() {
        preRead();
        // A null field name reports the whole object as changed rather than one field.
        jdoMakeDirty(null);
    }

    public boolean add(java.lang.Object object) {
        preWrite();

        return super.add(object);
    }

    /**
     * preWrite runs before Vector checks the index, so an out-of-range index still marks the
     * object dirty before the exception is thrown.
     */
    public void add(int i, java.lang.Object object) {
        preWrite();
        super.add(i, object);
    }

    public boolean addAll(java.util.Collection collection) {
        preWrite();

        return super.addAll(collection);
    }

    public boolean addAll(int i, java.util.Collection collection) {
        preWrite();

        return super.addAll(i, collection);
    }

    public void addElement(java.lang.Object object) {
        preWrite();
        super.addElement(object);
    }

    /**
     * Vector.clear calls removeAllElements, which this class also overrides, so preWrite runs
     * twice; the second run finds nothing parked.
     */
    public void clear() {
        preWrite();
        super.clear();
    }

    /**
     * Loads first so the clone holds the stored elements, and because _tempObjs is null by then,
     * the copy carries no parked array.
     */
    public java.lang.Object clone() {
        preRead();

        return super.clone();
    }

    public boolean contains(java.lang.Object object) {
        preRead();

        return super.contains(object);
    }

    public boolean containsAll(java.util.Collection collection) {
        preRead();

        return super.containsAll(collection);
    }

    public void copyInto(java.lang.Object[] objects) {
        preRead();
        super.copyInto(objects);
    }

    public java.lang.Object elementAt(int i) {
        preRead();

        return super.elementAt(i);
    }

    public java.util.Enumeration elements() {
        preRead();

        return super.elements();
    }

    public boolean equals(java.lang.Object object) {
        preRead();

        return super.equals(object);
    }

    public java.lang.Object firstElement() {
        preRead();

        return super.firstElement();
    }

    public java.lang.Object get(int i) {
        preRead();

        return super.get(i);
    }

    public int hashCode() {
        preRead();

        return super.hashCode();
    }

    public int indexOf(java.lang.Object object) {
        preRead();

        return super.indexOf(object);
    }

    public int indexOf(java.lang.Object object, int i) {
        preRead();

        return super.indexOf(object, i);
    }

    public void insertElementAt(java.lang.Object object, int i) {
        preWrite();
        super.insertElementAt(object, i);
    }

    public boolean isEmpty() {
        preRead();

        return super.isEmpty();
    }

    public java.lang.Object lastElement() {
        preRead();

        return super.lastElement();
    }

    public int lastIndexOf(java.lang.Object object) {
        preRead();

        return super.lastIndexOf(object);
    }

    public int lastIndexOf(java.lang.Object object, int i) {
        preRead();

        return super.lastIndexOf(object, i);
    }

    public java.lang.Object remove(int i) {
        preWrite();

        return super.remove(i);
    }

    public boolean remove(java.lang.Object object) {
        preWrite();

        return super.remove(object);
    }

    public boolean removeAll(java.util.Collection collection) {
        preWrite();

        return super.removeAll(collection);
    }

    public void removeAllElements() {
        preWrite();
        super.removeAllElements();
    }

    public boolean removeElement(java.lang.Object object) {
        preWrite();

        return super.removeElement(object);
    }

    public void removeElementAt(int i) {
        preWrite();
        super.removeElementAt(i);
    }

    /**
     * Counted as a write, like the public removal methods.
     */
    protected void removeRange(int fromIndex, int toIndex) {
        preWrite();
        super.removeRange(fromIndex, toIndex);
    }

    public boolean retainAll(java.util.Collection collection) {
        preWrite();

        return super.retainAll(collection);
    }

    public java.lang.Object set(int i, java.lang.Object object) {
        preWrite();

        return super.set(i, object);
    }

    public void setElementAt(java.lang.Object object, int i) {
        preWrite();
        super.setElementAt(object, i);
    }

    /**
     * Growing pads the vector with null elements and shrinking drops the top elements, so both
     * cases count as writes.
     */
    public void setSize(int i) {
        preWrite();
        super.setSize(i);
    }

    public int size() {
        preRead();

        return super.size();
    }

    /**
     * preRead must run here because TrackedSubList reads its list without any loading step; the
     * view's indexes then cover the fully loaded elements, and its writes mark this object dirty.
     */
    public java.util.List subList(int fromIndex, int toIndex) {
        preRead();

        return new com.midaza.rt.db.tracked.TrackedSubList(this, super.subList(fromIndex, toIndex));
    }

    public java.lang.Object[] toArray() {
        preRead();

        return super.toArray();
    }

    public java.lang.Object[] toArray(java.lang.Object[] objects) {
        preRead();

        return super.toArray(objects);
    }

    public java.lang.String toString() {
        preRead();

        return super.toString();
    }

    /**
     * The iterator is taken after loading and handed this object as owner, so iteration sees every
     * stored element.
     */
    public java.util.Iterator iterator() {
        preRead();

        return new com.midaza.rt.db.tracked.TrackedIterator(this, super.iterator());
    }

    public java.util.ListIterator listIterator() {
        preRead();

        return new com.midaza.rt.db.tracked.TrackedListIterator(this,
            super.listIterator());
    }

    public java.util.ListIterator listIterator(int i) {
        preRead();

        return new com.midaza.rt.db.tracked.TrackedListIterator(this,
            super.listIterator(i));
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
     * Always throws; jdoCopyFields forwards to TrackedObjectHelper instead.
     */
    public void jdoCopyField(TrackedObject other, int index) {
        throw new RuntimeException("jdoCopyField() not implemented");
    }

    /**
     * Keeps the current flags when no state manager is attached.
     */
    public void jdoReplaceFlags() {
        if (jdoStateManager != null) {
            jdoFlags = jdoStateManager.replacingFlags(this);
        }
    }

    /**
     * This and the jdo methods below forward to TrackedObjectHelper with this object as the first
     * argument.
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
     * Temporary storage area for objects when this object loaded.
     */
    private Object[] _tempObjs = null;

    private static final long serialVersionUID = -3575917867800921446L;
}
