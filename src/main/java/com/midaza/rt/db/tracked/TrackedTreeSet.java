package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * TreeSet whose elements may arrive as a pending array that is loaded on first access. Every
 * override calls preRead or preWrite before touching the tree. Range views and iterators are given
 * this set as owner.
 */
public class TrackedTreeSet extends TreeSet implements TrackedJavaCollection {
    /**
     * Transient, so a serialized copy has no state manager and zero flags; the pending array is
     * serialized.
     */
    private transient StateManager jdoStateManager;
    private transient byte         jdoFlags;

    private Object[] _tempObjs;

    /**
     * Kept without copying, so the caller's later changes to the array show up at load time. Any
     * pending array not yet loaded is replaced.
     */
    public final void tempSet(Object[] objs) {
        _tempObjs = objs;
    }

    public final Object[] tempGet() {
        return _tempObjs;
    }

    // Moves the pending elements into the set on first access
    protected final void preRead() {
        if (_tempObjs != null) {
            Object[] objs = _tempObjs;
            // Cleared first so the load happens once, even if an add throws partway or reenters an
            // overridden method.
            _tempObjs = null;
            // super.add, not add, so loading does not mark the set dirty. Null slots are skipped
            // and duplicates collapse; for example, {x, null, x} yields one element.
            for (int i = 0; i < objs.length; i++)
                if (objs[i] != null)
                    super.add(objs[i]);
        }
    }

    protected final void preWrite() {
        // Load first, or a write acts on a partial tree: after clear(), the next size() would load
        // the pending elements and report them again.
        preRead();
        // Marked dirty before the change, even when add finds a duplicate or remove finds nothing.
        jdoMakeDirty(null);
    }

    /**
     * Add the element to the set
     */
    public boolean add(Object o) {
        preWrite();
        return super.add(o);
    }

    public boolean addAll(Collection c) {
        preWrite();
        // TreeSet.addAll can call the overridden add for each element. The extra preWrite calls
        // only mark dirty again, because the array is already loaded.
        return super.addAll(c);
    }

    /**
     * Remove all elements from the set
     */
    public void clear() {
        preWrite();
        super.clear();
    }

    /**
     * Clone a set
     */
    public Object clone() {
        // After loading, the pending field is null, so the clone does not share the array.
        preRead();
        return super.clone();
    }

    /**
     * Check if the set contains the element
     */
    public boolean contains(Object o) {
        preRead();
        return super.contains(o);
    }

    /**
     * Get the smallest element in the set
     */
    public Object first() {
        preRead();
        return super.first();
    }

    /**
     * Get the head subset of the set. The returned subset contains all
     * elements less than the given element
     */
    public SortedSet headSet(Object element) {
        preRead();
        // The TreeSet range view reflects later changes to this set, and writes through the
        // wrapper mark this set dirty.
        return new TrackedSubSet(this, super.headSet(element));
    }

    /**
     * Check if the set is empty
     */
    public boolean isEmpty() {
        preRead();
        return super.isEmpty();
    }

    public Iterator iterator() {
        preRead();
        return new TrackedIterator(this, super.iterator());
    }

    /**
     * Get the greatest element in the set
     */
    public Object last() {
        preRead();
        return super.last();
    }

    /**
     * Remove element from the set
     */
    public boolean remove(Object o) {
        preWrite();
        return super.remove(o);
    }

    /**
     * Get number of elements in the set
     */
    public int size() {
        preRead();
        return super.size();
    }

    /**
     * Get the subset of the set. The subset specified by two border elements.
     * The first element is included in subset, but the second is not
     */
    public SortedSet subSet(Object from, Object till) {
        preRead();
        return new TrackedSubSet(this, super.subSet(from, till));
    }

    /**
     * Get the tail subset of the set. The subset contains elements equal or greater
     * than the "from" element
     */
    public SortedSet tailSet(Object from) {
        preRead();
        return new TrackedSubSet(this, super.tailSet(from));
    }

    // The navigable methods of TreeSet load the pending elements first, as the sorted ones do;
    // the poll methods remove and so mark the set dirty.

    public Object lower(Object o) {
        preRead();
        return super.lower(o);
    }

    public Object floor(Object o) {
        preRead();
        return super.floor(o);
    }

    public Object ceiling(Object o) {
        preRead();
        return super.ceiling(o);
    }

    public Object higher(Object o) {
        preRead();
        return super.higher(o);
    }

    public NavigableSet descendingSet() {
        preRead();
        return super.descendingSet();
    }

    public Iterator descendingIterator() {
        preRead();
        return super.descendingIterator();
    }

    public NavigableSet subSet(Object from, boolean fromInclusive, Object till, boolean tillInclusive) {
        preRead();
        return super.subSet(from, fromInclusive, till, tillInclusive);
    }

    public NavigableSet headSet(Object element, boolean inclusive) {
        preRead();
        return super.headSet(element, inclusive);
    }

    public NavigableSet tailSet(Object from, boolean inclusive) {
        preRead();
        return super.tailSet(from, inclusive);
    }

    public Object pollFirst() {
        preWrite();
        return super.pollFirst();
    }

    public Object pollLast() {
        preWrite();
        return super.pollLast();
    }

    /**
     * Check if two sets are equal
     */
    public boolean equals(Object o) {
        preRead();
        return super.equals(o);
    }

    /**
     * Derive hash code for the set
     */
    public int hashCode() {
        preRead();
        return super.hashCode();
    }

    /**
     * Remove from collection all elements which are contained in specified collection 
     */ 
    public boolean removeAll(Collection c) {
        preWrite();
        return super.removeAll(c);
    }

    public boolean containsAll(Collection c) {
        preRead();
        return super.containsAll(c);
    }

    public boolean retainAll(Collection c) {
        preWrite();
        return super.retainAll(c);
    }

    public Object[] toArray() {
        preRead();
        return super.toArray();
    }

    public Object[] toArray(Object a[]) {
        preRead();
        return super.toArray(a);
    }

    /**
     * Convert to character string
     */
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
        throw new RuntimeException("jdoCopyField() not implemented");
    } 

    public void jdoReplaceFlags() { 
        // Without a state manager the flags keep their current value.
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
