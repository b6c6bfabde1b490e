/*
 * Forwards List calls to a list view taken from a tracked object and calls the owner's
 * jdoMakeDirty with a null field name before each change is delegated. Reads pass straight through
 * with no loading step, so the owner must already be loaded, as TrackedStack.subList ensures by
 * running preRead first. Iterators, list iterators and nested sublists keep the same owner.
 */
package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Wraps a List extracted from a tracked collection so that modifying the
 * list through this wrapper marks the owning tracked object dirty.
 */
public class TrackedSubList implements List {
    /**
     * The view that holds the elements; all reads and writes go to it.
     */
    List wrapped;
    /**
     * The tracked object that is marked dirty, shared with every iterator and nested sublist
     * created from this view.
     */
    TrackedObject wrapper;

    /**
     * Package-private, so only classes in this package create these views.
     */
    TrackedSubList(TrackedObject wrapper, List wrapped) {
        this.wrapped = wrapped;
        this.wrapper = wrapper;
    }

    /**
     * The owner is marked before the delegate runs, so a call that throws or changes nothing, such
     * as removing an absent element, still leaves it dirty.
     */
    public void add(int index, Object element) {
        wrapper.jdoMakeDirty(null);
        wrapped.add(index, element);
    }

    public boolean add(Object o) {
        wrapper.jdoMakeDirty(null);
        return wrapped.add(o);
    }

    public boolean addAll(Collection c) {
        wrapper.jdoMakeDirty(null);
        return wrapped.addAll(c);
    }

    public boolean addAll(int index, Collection c) {
        wrapper.jdoMakeDirty(null);
        return wrapped.addAll(index, c);
    }

    public void clear() {
        wrapper.jdoMakeDirty(null);
        wrapped.clear();
    }

    public boolean contains(Object o) {
        return wrapped.contains(o);
    }

    public boolean containsAll(Collection c) {
        return wrapped.containsAll(c);
    }

    public boolean equals(Object o) {
        return wrapped.equals(o);
    }

    public Object get(int index) {
        return wrapped.get(index);
    }

    public int hashCode() {
        return wrapped.hashCode();
    }

    public int indexOf(Object o) {
        return wrapped.indexOf(o);
    }

    public boolean isEmpty() {
        return wrapped.isEmpty();
    }

    /**
     * The iterator is handed the original owner rather than this view, so it reports to the same
     * tracked object.
     */
    public Iterator iterator() {
        return new TrackedIterator(wrapper, wrapped.iterator());
    }

    public int lastIndexOf(Object o) {
        return wrapped.lastIndexOf(o);
    }

    public ListIterator listIterator() {
        return new TrackedListIterator(wrapper, wrapped.listIterator());
    }

    public ListIterator listIterator(int index) {
        return new TrackedListIterator(wrapper, wrapped.listIterator(index));
    }

    public Object remove(int index) {
        wrapper.jdoMakeDirty(null);
        return wrapped.remove(index);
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

    public Object set(int index, Object element) {
        wrapper.jdoMakeDirty(null);
        return wrapped.set(index, element);
    }

    public int size() {
        return wrapped.size();
    }

    /**
     * The owner is passed on rather than this view, so nested sublists report to the same tracked
     * object however deep they go.
     */
    public List subList(int fromIndex, int toIndex) {
        return new TrackedSubList(wrapper, wrapped.subList(fromIndex, toIndex));
    }

    public Object[] toArray() {
        return wrapped.toArray();
    }

    public Object[] toArray(Object[] a) {
        return wrapped.toArray(a);
    }

    public String toString() {
        return wrapped.toString();
    }
}
