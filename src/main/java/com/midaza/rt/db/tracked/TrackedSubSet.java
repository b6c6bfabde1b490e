/*
 * Wraps a sorted view of a tracked collection. Each change made through the view first calls
 * jdoMakeDirty on the owning tracked object and then forwards to the view, while reads forward
 * unchanged. Views derived by headSet, subSet and tailSet are wrapped again with the same owner.
 * The iterator is handed to TrackedIterator with that owner, so every chain of views leads back to
 * one owner.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

public class TrackedSubSet implements SortedSet {
    protected SortedSet wrapped;
    /**
     * Owner whose jdoMakeDirty is called before each mutating call; it is passed unchanged to
     * every derived view and iterator.
     */
    protected TrackedObject wrapper;

    protected TrackedSubSet(TrackedObject wrapper, SortedSet set) {
	this.wrapped = set;
	this.wrapper = wrapper;
    }

    public Comparator comparator() {
    	return wrapped.comparator();
    }

    public Object first() {
    	return wrapped.first();
    }

    public SortedSet headSet(Object toElement) {
        return new TrackedSubSet(wrapper, wrapped.headSet(toElement));
    }

    public Object last() {
        return wrapped.last();
    }

    public SortedSet subSet(Object fromElement, Object toElement) {
        return new TrackedSubSet(wrapper, wrapped.subSet(fromElement, toElement));
    }

    public SortedSet tailSet(Object fromElement) {
        return new TrackedSubSet(wrapper, wrapped.tailSet(fromElement));
    }

	public boolean add(Object o) {
        // jdoMakeDirty runs before the add whatever its outcome, so adding an element already
        // present, where add returns false, still calls it on the owner; the other mutators follow
        // the same order.
        wrapper.jdoMakeDirty(null);
		return wrapped.add(o);
	}

	public boolean addAll(Collection c) {
        wrapper.jdoMakeDirty(null);
		return wrapped.addAll(c);
	}

    /**
     * Remove all elements from the set
     */
    public void clear() {
        wrapper.jdoMakeDirty(null);
        wrapped.clear();
    }

    /**
     * Check if the set contains the element
     */
    public boolean contains(Object o) {
        return wrapped.contains(o);
    }

	public boolean containsAll(Collection c) {
	    return wrapped.containsAll(c);
	}

    /**
     * Check if two sets are equal
     */
    public boolean equals(Object o) {
        // Equality and hash code are those of the wrapped view, so this wrapper equals any set
        // holding the same elements.
        return wrapped.equals(o);
    }

    /**
     * Derive hash code for the set
     */
    public int hashCode() {
        return wrapped.hashCode();
    }

	public boolean isEmpty() {
	    return wrapped.isEmpty();
	}

	public Iterator iterator() {
		return new TrackedIterator(wrapper, wrapped.iterator());
	}

	public boolean remove(Object o) {
        wrapper.jdoMakeDirty(null);
		return wrapped.remove(o);
	}

	public boolean removeAll(Collection c) {
        wrapper.jdoMakeDirty(null);
		return wrapped.removeAll(c);
	}

	public boolean retainAll(Collection c) {
        wrapper.jdoMakeDirty(null);
        return wrapped.retainAll(c);
	}

	public int size() {
	    return wrapped.size();
	}

	public Object[] toArray() {
	    return wrapped.toArray();
	}

	public Object[] toArray(Object a[]) {
	    return wrapped.toArray(a);
	}

    /**
     * Convert to character string
     */
    public String toString() {
    	return wrapped.toString();
    }
}
