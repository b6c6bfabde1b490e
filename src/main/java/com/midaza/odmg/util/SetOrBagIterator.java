package com.midaza.odmg.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates a SetOfObject or BagOfObject in insertion order from the given entry. The next entry
 * is taken from the last one returned when it is needed; a change made through the collection
 * rather than this iterator makes next throw ConcurrentModificationException. remove removes the
 * last element returned through the collection.
 */
final class SetOrBagIterator implements Iterator {

    private final CollectionOfObject owner;
    private SetOrBagEntry first;
    private SetOrBagEntry last;
    private boolean removable = false;
    private int expectedModCount;

    SetOrBagIterator(CollectionOfObject owner, SetOrBagEntry first) {
        this.owner = owner;
        this.first = first;
        expectedModCount = owner.getModificationCount();
    }

    private SetOrBagEntry following() {
        return last == null ? first : last.nextInOrder;
    }

    public boolean hasNext() {
        return following() != null;
    }

    public Object next() {
        owner.checkForModification(expectedModCount);
        SetOrBagEntry e = following();
        if (e == null) {
            throw new NoSuchElementException();
        }
        last = e;
        removable = true;
        return e.getObject();
    }

    public void remove() {
        if (!removable) {
            throw new IllegalStateException();
        }
        removable = false;
        owner.remove(last.getObject());
        expectedModCount = owner.getModificationCount();
    }

    /**
     * The remaining elements as an array of the given length.
     */
    Object[] toObjectArray(int count) {
        Object[] a = new Object[count];
        for (int i = 0; i < count && hasNext(); i++) {
            a[i] = next();
        }
        return a;
    }
}
