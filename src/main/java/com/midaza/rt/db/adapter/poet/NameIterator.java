/*
 * Iterates the stored names of a persistence manager by reading an extent opened on the name class
 * in index order. Each current entry is mapped to its name through binding support.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.LocalPersistenceManager;

import java.util.Iterator;

/**
 * Class NameIterator
 */
public class NameIterator implements Iterator {

    private POETExtent names;

    public NameIterator(LocalPersistenceManager pm) {
        this.names = ((POETExtent) pm.getAdapterFactory().makeExtent(pm, "com.midaza.odmg.adapter.poet.Name",
                true));
        this.names.setIndex("PtName_nameIdx", true);
    }

    public boolean hasNext() {
        return this.names.hasNext();
    }

    public Object next() {
        // Reads the current entry before advancing, so each call returns the entry that hasNext
        // last checked.
        Object ref = this.names.getPersistenceManager().bindingSupport().getNameOfName(this.names.current());
        this.names.advance(1);
        return ref;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return this.names.size();
    }
}
