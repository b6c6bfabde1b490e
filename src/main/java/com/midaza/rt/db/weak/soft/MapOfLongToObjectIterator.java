/*
 * Walks a map's bucket array from the last slot down to slot 0, following each bucket's next
 * chain. It yields either the keys themselves or their ids boxed as Long. hasNext and next share
 * the index and entry cursor, so hasNext may already have advanced index to the next non-empty
 * bucket. remove deletes the last returned key from the map by id, and is allowed once per call to
 * next.
 */
package com.midaza.rt.db.weak.soft;

import java.util.Iterator;
import java.util.NoSuchElementException;

class MapOfLongToObjectIterator implements Iterator {

    boolean keys;

    int index;

    boolean mayRemove = false;

    /**
     * This is the array captured at init; if the map rehashes later, this iterator still walks the
     * old array.
     */
    SoftIdKey[] table;

    SoftIdKey current;

    SoftIdKey entry;

    MapOfLongToObject map;

    private final String classname = "MapOfLongToObjectIterator";

    MapOfLongToObjectIterator(MapOfLongToObject map, SoftIdKey[] table, boolean keys) {
        init(map, table, keys);
    }

    /**
     * This method is necessary to initialize iterator
     */
    final void init(MapOfLongToObject map, SoftIdKey[] table, boolean keys) {
        this.table = table;
        this.keys = keys;

        // Scanning pre-decrements from table.length, so the first slot read is the last one.
        index = table.length;
        entry = null;
        mayRemove = false;
        this.map = map;
    }

    public boolean hasNext() {
        if (entry != null) {
            return true;
        }

        while (index-- > 0) {
            if ((entry = table[index]) != null) {
                return true;
            }
        }

        return false;
    }

    public Object next() {
        // Start the scanning again if the current index has reach the end
        //
        if (entry == null) {
            while (index-- > 0 && (entry = table[index]) == null) ;
        }

        // return the current element
        //
        if (entry != null) {
            current = entry;
            entry = current.next;

            mayRemove = true;

            return keys ? new Long(current.asLong) : current;
        } else {
            throw new NoSuchElementException(classname);
        }
    }

    public void remove() {
        if (!mayRemove) {
            throw new IllegalStateException(classname);
        }

        mayRemove = false;

        // entry already holds current.next, so unlinking current from the map does not break the
        // walk.
        map.remove(current.asLong);
    }
}
