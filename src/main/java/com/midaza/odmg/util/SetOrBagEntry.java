package com.midaza.odmg.util;

/**
 * An element of a SetOfObject or BagOfObject: linked into its bucket of the hash table and into
 * the list in insertion order.
 */
final class SetOrBagEntry {

    private final Object object;
    private final int hash;
    private SetOrBagEntry next;

    /**
     * Neighbours in insertion order; set by the owning collection.
     */
    SetOrBagEntry nextInOrder, prevInOrder;

    SetOrBagEntry(Object object, SetOrBagEntry next, int hash) {
        this.object = object;
        this.next = next;
        this.hash = hash;
    }

    Object getObject() {
        return object;
    }

    int getHash() {
        return hash;
    }

    SetOrBagEntry getNext() {
        return next;
    }

    void setNext(SetOrBagEntry next) {
        this.next = next;
    }
}
