package com.midaza.rt.db.tracked;

import com.midaza.rt.db.TrackedObject;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Wraps a SortedMap extracted from a tracked collection so that modifying the
 * map through this wrapper marks the owning tracked object dirty.
 */
public class TrackedSubMap implements SortedMap {
    /**
     * Protected so subclasses can reach the backing map and the owner that is marked dirty.
     */
    protected SortedMap wrapped;
    protected TrackedObject wrapper;

    protected TrackedSubMap(TrackedObject wrapper, SortedMap wrapped) {
        this.wrapped = wrapped;
        this.wrapper = wrapper;
    }

    /**
     * Returns the comparator associated with this sorted map, or
     * <tt>null</tt> if it uses its keys' natural ordering.
     *
     * @return the comparator associated with this sorted map, or
     *         <tt>null</tt> if it uses its keys' natural ordering.
     */
    public Comparator comparator() {
        return wrapped.comparator();
    }

    /**
     * Returns the first (lowest) key currently in this sorted map.
     *
     * @return the first (lowest) key currently in this sorted map.
     * @throws NoSuchElementException Map is empty.
     */
    public Object firstKey() {
        return wrapped.firstKey();
    }

    /**
     * Returns a tracked view of the portion of this sorted map whose keys are
     * strictly less than <tt>toKey</tt>.
     *
     * @param toKey high endpoint (exclusive) of the view.
     * @return a view of the portion of this sorted map whose keys are
     *         strictly less than <tt>toKey</tt>.
     */
    public SortedMap headMap(Object toKey) {
        // Range views of a view keep the original owner, so changes through them still mark it
        // dirty.
        return new TrackedSubMap(wrapper, wrapped.headMap(toKey));
    }

    /**
     * Returns the last (highest) key currently in this sorted map.
     *
     * @return the last (highest) key currently in this sorted map.
     * @throws NoSuchElementException Map is empty.
     */
    public Object lastKey() {
        return wrapped.lastKey();
    }

    /**
     * Returns a tracked view of the portion of this sorted map whose keys range
     * from <tt>fromKey</tt>, inclusive, to <tt>toKey</tt>, exclusive.
     *
     * @param fromKey low endpoint (inclusive) of the view.
     * @param toKey   high endpoint (exclusive) of the view.
     * @return a view of the portion of this sorted map whose keys range
     *         from <tt>fromKey</tt>, inclusive, to <tt>toKey</tt>, exclusive.
     */
    public SortedMap subMap(Object fromKey, Object toKey) {
        return new TrackedSubMap(wrapper, wrapped.subMap(fromKey, toKey));
    }

    /**
     * Returns a tracked view of the portion of this sorted map whose keys are
     * greater than or equal to <tt>fromKey</tt>.
     *
     * @param fromKey low endpoint (inclusive) of the view.
     * @return a view of the portion of this sorted map whose keys are
     *         greater than or equal to <tt>fromKey</tt>.
     */
    public SortedMap tailMap(Object fromKey) {
        return new TrackedSubMap(wrapper, wrapped.tailMap(fromKey));
    }

    /**
     * Dirty marking happens before delegating, so clear() on an empty map or remove() of an absent
     * key still marks the owner dirty.
     */
    public void clear() {
        wrapper.jdoMakeDirty(null);
        wrapped.clear();
    }

    /**
     * Reads delegate directly and never mark the owner dirty.
     */
    public boolean containsKey(Object key) {
        return wrapped.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return wrapped.containsValue(value);
    }

    /**
     * Collection views are wrapped with the same owner, since removal through a bare view would
     * skip dirty marking.
     */
    public Set entrySet() {
        return new TrackedSet(wrapper, wrapped.entrySet());
    }

    /**
     * equals and hashCode follow the backing map, so a wrapper equals any Map with the same
     * entries.
     */
    public boolean equals(Object o) {
        return wrapped.equals(o);
    }

    public Object get(Object key) {
        return wrapped.get(key);
    }

    public int hashCode() {
        return wrapped.hashCode();
    }

    public boolean isEmpty() {
        return wrapped.isEmpty();
    }

    public Set keySet() {
        return new TrackedSet(wrapper, wrapped.keySet());
    }

    /**
     * A key outside this view's range makes the backing SortedMap throw IllegalArgumentException
     * after the owner has already been marked dirty.
     */
    public Object put(Object key, Object value) {
        wrapper.jdoMakeDirty(null);
        return wrapped.put(key, value);
    }

    public void putAll(Map t) {
        wrapper.jdoMakeDirty(null);
        wrapped.putAll(t);
    }

    public Object remove(Object key) {
        wrapper.jdoMakeDirty(null);
        return wrapped.remove(key);
    }

    public int size() {
        return wrapped.size();
    }

    public Collection values() {
        return new TrackedSet(wrapper, wrapped.values());
    }
}
