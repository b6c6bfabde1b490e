/*
 * Walks a MapOfLongToObject table from the last bucket down to the first, following each chain,
 * and yields either the WeakIdKey12 nodes or their ids boxed as Long.
 */
package com.midaza.rt.db.weak.jdk12;

import java.util.Iterator;
import java.util.NoSuchElementException;

class MapOfLongToObjectIterator implements Iterator {
    int index;
    WeakIdKey12 table[];
    boolean mayRemove = false;
    WeakIdKey12 entry;
    WeakIdKey12 current;
    boolean keys;
    MapOfLongToObject map;
    private final String classname = "MapOfLongToObjectIterator";

    MapOfLongToObjectIterator(MapOfLongToObject map, WeakIdKey12 tab[], boolean keys) {
        init(map, tab, keys);
    }

    final void init(MapOfLongToObject map, WeakIdKey12 tab[], boolean keys) {
        this.table = tab;
        this.keys = keys;
        this.index = tab.length;
        this.entry = null;
        this.mayRemove = false;
        this.map = map;
    }

    public boolean hasNext() {
        if (entry != null)
            return true;
        // Scans downward for the next non-empty bucket; index stays decremented, so later calls
        // resume below it.
        while (index-- > 0) {
            entry = table[index];
            if (entry != null)
                return true;
        }
        return false;
    }

    public Object next() {
        if (entry == null) {
            while ((index-- > 0) && ((entry = table[index]) == null)) ;
        }
        WeakIdKey12 e = entry;
        if (e != null) {
            current = e;
            // Advancing to the successor before any remove keeps traversal intact, since removing
            // current through the map nulls its next link.
            entry = e.next;
            mayRemove = true;
            return keys ? new Long(e.asLong) : (Object) e;
        }
        throw new NoSuchElementException(classname);
    }

    public void remove() {
        // Allows one remove per next; the removal goes through the map by id so its count and
        // cache stay consistent.
        if (!mayRemove) {
            throw new IllegalStateException(classname);
        }
        mayRemove = false;
        map.remove(current.asLong);
    }
}
