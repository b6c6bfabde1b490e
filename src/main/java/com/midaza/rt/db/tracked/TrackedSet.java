/*
 * Presents a backing collection as a Set whose writes mark an owning persistent object dirty
 * through JDO's PersistenceCapable interface. Each mutating method calls jdoMakeDirty before
 * delegating, while reads and toString pass straight through to the backing collection.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.spi.PersistenceCapable;

public class TrackedSet implements Set {

    /**
     * Backing store for every call; its type is not checked to be a Set, so set behaviour comes
     * from whatever collection is passed in.
     */
    Collection wrapped;
    /**
     * Cast to PersistenceCapable on each write, so an owner lacking that interface fails with
     * ClassCastException at the first mutation, not at construction.
     */
    TrackedObject wrapper;
    
    TrackedSet(TrackedObject wrapper, Collection wrapped) {
        this.wrapped = wrapped;
        this.wrapper = wrapper;
    }
    
    /**
     * Marking happens first, so the owner is flagged dirty even when the add returns false for a
     * duplicate or throws.
     */
    public boolean add(Object element) {
        ((PersistenceCapable) this.wrapper).jdoMakeDirty(null);
        return this.wrapped.add(element);
    }
    
    public boolean addAll(Collection elements) {
        ((PersistenceCapable) this.wrapper).jdoMakeDirty(null);
        return this.wrapped.addAll(elements);
    }
    
    public void clear() {
        ((PersistenceCapable) this.wrapper).jdoMakeDirty(null);
        this.wrapped.clear();
    }
    
    public boolean contains(Object element) {
        return this.wrapped.contains(element);
    }
    
    public boolean containsAll(Collection elements) {
        return this.wrapped.containsAll(elements);
    }
    
    /**
     * Equality and hashing come from the backing collection, so results match comparing that
     * collection directly.
     */
    public boolean equals(Object other) {
        return this.wrapped.equals(other);
    }
    
    public int hashCode() {
        return this.wrapped.hashCode();
    }
    
    public boolean isEmpty() {
        return this.wrapped.isEmpty();
    }
    
    /**
     * The iterator is wrapped in TrackedIterator along with the owner.
     */
    public Iterator iterator() {
        return new TrackedIterator(this.wrapper, this.wrapped.iterator());
    }
    
    public boolean remove(Object element) {
        ((PersistenceCapable) this.wrapper).jdoMakeDirty(null);
        return this.wrapped.remove(element);
    }
    
    public boolean removeAll(Collection elements) {
        ((PersistenceCapable) this.wrapper).jdoMakeDirty(null);
        return this.wrapped.removeAll(elements);
    }
    
    public boolean retainAll(Collection elements) {
        ((PersistenceCapable) this.wrapper).jdoMakeDirty(null);
        return this.wrapped.retainAll(elements);
    }
    
    public int size() {
        return this.wrapped.size();
    }
    
    public Object[] toArray() {
        return this.wrapped.toArray();
    }
    
    public Object[] toArray(Object[] array) {
        return this.wrapped.toArray(array);
    }
    
    public String toString() {
        return this.wrapped.toString();
    }

}
