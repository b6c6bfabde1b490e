/*
 * Walks a map's bucket array from the last slot down to slot 0, following each bucket's next
 * chain. It yields the keys themselves or their ids as new Long objects. hasNext and next share
 * the index and entry cursor, so a hasNext call may already have moved index to the next non-empty
 * bucket. remove deletes the last returned key by id, and is allowed once per call to next.
 */
package com.midaza.rt.db.weak.strong;

import java.util.Iterator;
import java.util.NoSuchElementException;

class MapOfLongToObjectIterator implements Iterator {

    boolean keys;

    int index;

    boolean mayRemove = false;

    /**
     * This is the array captured at init; if the map rehashes, this iterator keeps walking the old
     * array.
     */
    WeakIdMapStrong.WeakIdKeyStrong[] table;

    WeakIdMapStrong.WeakIdKeyStrong current;

    WeakIdMapStrong.WeakIdKeyStrong entry;

    MapOfLongToObject map;

    private final String classname = "MapOfLongToObjectIterator";

    MapOfLongToObjectIterator(MapOfLongToObject map, WeakIdMapStrong.WeakIdKeyStrong[] table, boolean keys) {
        init(map, table, keys);
    }

    /**
     * This method is necessary to initialize iterator
     */
    final void init(MapOfLongToObject map, WeakIdMapStrong.WeakIdKeyStrong[] table, boolean keys) {
        this.table = table;
        this.keys = keys;

        index = table.length;
        entry = null;
        mayRemove = false;
        this.map = map;
    }

    public boolean hasNext() {
        if (entry != null)
            return true;

        while (index-- > 0)
            if ((entry = table[index]) != null)
                return true;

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
            // Saving next before anything can unlink current keeps the walk going after remove.
            entry = current.next;

            mayRemove = true;

            return keys ? new Long(current.asLong) : current;
        } else
            throw new NoSuchElementException(classname);
    }

    public void remove() {
        if (!mayRemove)
            throw new IllegalStateException(classname);

        mayRemove = false;

        map.remove(current.asLong);
    }

}
