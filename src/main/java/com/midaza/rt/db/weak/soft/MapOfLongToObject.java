package com.midaza.rt.db.weak.soft;

import com.midaza.rt.db.weak.WeakIdMap;

import java.util.Iterator;

/**
 * Chained hash table from long ids to SoftIdKey entries. Each entry is its own chain node through
 * next, so no wrapper objects are allocated. Not synchronized.
 */
public final class MapOfLongToObject implements com.midaza.rt.db.weak.MapOfLongToObject {
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    private static final long MAX_POSITIV = Long.MAX_VALUE;

    private int count;

    /**
     * Last newly added key, checked first by get. Every remove clears it, so a removed key is
     * never returned from here.
     */
    private SoftIdKey cache;

    private float loadFactor;

    private int threshold;

    private SoftIdKey[] table;

    public MapOfLongToObject(int initialCapacity, float loadFactor) {
        super();

        if (initialCapacity <= 0 || loadFactor <= 0.0)
            throw new IllegalArgumentException();

        this.loadFactor = loadFactor;

        this.table = new SoftIdKey[initialCapacity];

        // Entry count at which put grows the table, e.g. 89 * 0.75 = 66.75 truncates to 66.
        this.threshold = (int) (initialCapacity * loadFactor);
    }

    public MapOfLongToObject(int initialCapacity) {
        this(initialCapacity, 0.75f);
    }

    public MapOfLongToObject() {
        this(89, DEFAULT_LOAD_FACTOR);
    }

    /**
     * ********************************************
     * Query
     * *********************************************
     */

    /**
     * Returns the number of key-element mappings
     *
     * @return the number of key-element mappings
     */
    public int size() {
        return count;
    }

    /**
     * Returns true if the receiver is empty, otherwise false.
     *
     * @return true if the receiver is empty, otherwise false.
     */
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Create a new values iterator.
     *
     * @return the new iterator.
     */
    public Iterator iterator() {
        return new MapOfLongToObjectIterator(this, table, false);
    }

    public void resetIterator(Iterator iter) {
        ((MapOfLongToObjectIterator) iter).init(this, table, false);
    }

    /**
     * Create a new keys iterator.
     *
     * @return the new iterator.
     */
    public Iterator keys() {
        return new MapOfLongToObjectIterator(this, table, true);
    }


    /**
     * Returns the value at the specified key.
     *
     * @param key the key requested.
     * @return The value at the specified key.
     */
    public WeakIdMap.WeakIdKey get(long key) {
        // If it is the cache, the value is returned
        //
        if (null != cache && cache.asLong == key) {
            return cache;
        }

        // Masking off the sign bit keeps the modulo non-negative. Key -1 becomes Long.MAX_VALUE,
        // and key 100 with length 89 lands in bucket 11.
        SoftIdKey[] tab = table;

        // local copy
        //
        int tabLength = tab.length;

        // Compute the position
        //
        SoftIdKey elem = tab[(int) ((key & MAX_POSITIV) % tabLength)];

        // Returns null when no entry in the chain has the id.
        while (elem != null) {

            if (elem.asLong == key)
                return elem;
            else
                elem = elem.next;
        }

        // element is null, the object is unknown.
        //
        return null;
    }

    /**
     * Grows the table to twice its size plus one and redistributes all elements.
     */
    protected void rehash() {
        int oldLength = table.length;
        SoftIdKey[] oldTab = table;

        // Sizes stay odd: 89 grows to 179, and with factor 0.75 the threshold becomes 134.
        int newLength = oldLength * 2 + 1;
        SoftIdKey[] newTable = new SoftIdKey[newLength];

        threshold = (int) (newLength * loadFactor);
        table = newTable;

        // Put all elements in the new table
        //
        SoftIdKey elem;
        int index;

        // Top down scan of the array.
        //
        for (int i = oldLength; i-- > 0; ) {
            elem = oldTab[i];

            // Nodes are relinked, not copied, onto the head of their new bucket, so order within a
            // chain is not kept.
            while (elem != null) {

                // rehashing all elements
                //
                index = (int) ((elem.asLong & MAX_POSITIV) % newLength);

                SoftIdKey tmp = elem;

                elem = elem.next;

                tmp.next = newTable[index];
                newTable[index] = tmp;
            }
        }
    }


    /**
     * An entry with the same id is replaced in place without changing count; the replacement
     * becomes the cached key. Only a new id can trigger growth.
     */
    public void put(WeakIdMap.WeakIdKey value) {
        // Check if the value is not equal to null
        //
        SoftIdKey softIdKey = (SoftIdKey) value;
        if (softIdKey == null)
            throw new NullPointerException("null is not a valid value for MapOfLongToObject");

        SoftIdKey[] tab = table;

        // Computing the position
        //
        long key = softIdKey.asLong;
        int index = (int) ((key & MAX_POSITIV) % tab.length);

        // Head of the bucket
        //
        SoftIdKey elem = tab[index];

        if (elem != null) {
            SoftIdKey prev = null;
            SoftIdKey scan = elem;

            // Replace an element with the same id in place
            //
            while (scan != null) {
                if (scan.asLong == key) {
                    // The replacement takes over the old node's place in the chain, and the old
                    // node is detached.
                    softIdKey.next = scan.next;
                    scan.next = null;
                    cache = softIdKey;

                    if (prev != null) {
                        prev.next = softIdKey;

                    } else {
                        tab[index] = softIdKey;
                    }

                    return;
                }

                prev = scan;
                scan = scan.next;
            }
        }

        // if the count is greater than the threshold, resize the array.
        //
        if (count >= threshold) {

            // After growing, the insert is retried so the index is recomputed for the new length.
            // Growth repeats while count still reaches the threshold.
            rehash();
            put(softIdKey);

        } else {

            // Add the element to the top of the list
            //
            softIdKey.next = elem;

            cache = softIdKey;
            tab[index] = softIdKey;

            count++;
        }
    }

    /**
     * Removes whatever entry has this id. An absent id leaves the map unchanged.
     */
    public void remove(long key) {
        cache = null;

        SoftIdKey[] tab = table;

        int index = (int) ((key & MAX_POSITIV) % tab.length);
        SoftIdKey elem = tab[index];
        SoftIdKey prev = null;

        while (elem != null) {

            if (elem.asLong == key) {
                if (prev != null) {
                    prev.next = elem.next;
                } else {
                    tab[index] = elem.next;
                }

                count--;
                elem.next = null;

                return;
            }

            prev = elem;
            elem = elem.next;
        }
    }


    /**
     * Removes only this exact instance. If a different key with the same id is stored, it stays,
     * so a stale cleared reference cannot evict its replacement.
     */
    public void remove(WeakIdMap.WeakIdKey objetc) {
        long key = ((SoftIdKey) objetc).asLong;
        cache = null;

        SoftIdKey[] tab = table;

        int index = (int) ((key & MAX_POSITIV) % tab.length);
        SoftIdKey elem = tab[index];
        SoftIdKey prev = null;

        while (elem != null) {
            if (elem.asLong == key) {
                if (elem == objetc) {
                    if (prev != null) {
                        prev.next = elem.next;
                    } else {
                        tab[index] = elem.next;
                    }

                    count--;
                    elem.next = null;
                }

                return;
            }

            prev = elem;
            elem = elem.next;
        }
    }

    /**
     * Keeps the current table length. An empty map is left untouched.
     */
    public void clear() {
        if (count != 0) {
            SoftIdKey[] tab = table;
            cache = null;

            int index = tab.length;

            while (--index >= 0)
                tab[index] = null;

            count = 0;
        }
    }
}
