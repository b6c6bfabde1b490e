package com.midaza.odmg;

import com.midaza.jdo.Extents;

import java.util.Iterator;

/**
 * The objects of a class and its subclasses in a database, iterated in the order of the index
 * set last (by default in storage order).
 */
public class Extent implements Iterator {

    private final javax.jdo.Extent imp;
    private final Iterator it;

    /**
     * An extent in the transaction of the calling thread.
     */
    public Extent(Database db, Class cls) {
        this(db.getTransactionNotNull(), cls);
    }

    public Extent(Transaction txn, Class cls) {
        imp = txn.getPersistenceManager().getExtent(cls, true);
        it = imp.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public Object next() {
        return it.next();
    }

    public void remove() {
        it.remove();
    }

    /**
     * Iterates in the ascending order of the named index; findKey and selectKey search it.
     */
    public void setIndex(String index) {
        Extents.setIndex(it, index, true);
    }

    /**
     * Positions the extent on the first object with this key of the index; false if there is
     * none.
     */
    public boolean findKey(Object key) {
        return Extents.findKey(it, key);
    }

    /**
     * The object the extent is positioned on.
     */
    public Object current() {
        return Extents.current(it);
    }

    /**
     * The objects with this key of the index.
     */
    public Iterator selectKey(Object key, boolean immediateSelect) {
        return Extents.selectKey(it, key, immediateSelect);
    }

    public int size() {
        return Extents.size(imp);
    }

    public javax.jdo.Extent getImplementation() {
        return imp;
    }
}
