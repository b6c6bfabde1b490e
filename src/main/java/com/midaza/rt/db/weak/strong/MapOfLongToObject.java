package com.midaza.rt.db.weak.strong;

import com.midaza.rt.db.weak.WeakIdMap;

import java.util.Iterator;

/**
 * Chained hash table from long ids to WeakIdKeyStrong entries. Each entry is its own chain node
 * through next. Not synchronized.
 */
public final class MapOfLongToObject implements com.midaza.rt.db.weak.MapOfLongToObject {
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    private static final long MAX_POSITIV = Long.MAX_VALUE;

    private int count;

    /**
     * Last newly added key, checked first by get. Every remove clears it, so a removed key is not
     * returned from here.
     */
    private WeakIdMapStrong.WeakIdKeyStrong cache;


    private float loadFactor;

    private int threshold;

    private WeakIdMapStrong.WeakIdKeyStrong[] table;

    /**
     * Constructs a new MapOfLongToObject with the specified capacity and loadfactor.
     *
     * @param initialCapacity The number of elements
     */
    public MapOfLongToObject(int initialCapacity, float loadFactor) {

        super();

        if (initialCapacity <= 0 || loadFactor <= 0.0)
            throw new IllegalArgumentException();

        this.loadFactor = loadFactor;

        this.table = new WeakIdMapStrong.WeakIdKeyStrong[initialCapacity];

        // For example, 89 * 0.75 = 66.75 truncates to a threshold of 66.
        this.threshold = (int) (initialCapacity * loadFactor);
    }

    /**
     * Constructs a new MapOfLongToObject with the specified capacity and a default loadfactor of 0.75.
     */
    public MapOfLongToObject(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Constructs a new MapOfLongToObject with a default capacity of 89 and
     * a default loadfactor of 0.75.
     */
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
     * @return The number of key-element mappings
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
     * @param longId The key requested.
     * @return The value at the specified key.
     */
    public WeakIdMap.WeakIdKey get(long longId) {
        // If it is the cache, the value is returned
        //
        if (null != cache && cache.asLong == longId)
            return cache;

        // Masking off the sign bit keeps the modulo non-negative. Id -1 becomes Long.MAX_VALUE,
        // and id 100 with length 89 lands in bucket 11.
        WeakIdMapStrong.WeakIdKeyStrong[] tab = table;

        // local copy
        //
        int tabLength = tab.length;

        // Compute the position
        //
        WeakIdMapStrong.WeakIdKeyStrong elem = tab[(int) ((longId & MAX_POSITIV) % tabLength)];

        // Returns null when no entry in the chain has the id.
        while (elem != null) {

            if (elem.asLong == longId)
                return elem;
            else
                elem = elem.next;
        }

        // element is null, the object is unknown.
        //
        return null;
    }

    /**
     * Rehash the array if we reach to the loadfactor
     */
    private void rehash() {
        // Called only from put, once count reaches threshold.
        int oldLength = table.length;
        WeakIdMapStrong.WeakIdKeyStrong[] oldTab = table;

        // Sizes stay odd: 89 grows to 179, and with factor 0.75 the threshold becomes 134.
        int newLength = oldLength * 2 + 1;
        WeakIdMapStrong.WeakIdKeyStrong[] newTable = new WeakIdMapStrong.WeakIdKeyStrong[newLength];

        threshold = (int) (newLength * loadFactor);
        table = newTable;

        // Put all elements in the new table
        //
        WeakIdMapStrong.WeakIdKeyStrong elem;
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

                WeakIdMapStrong.WeakIdKeyStrong tmp = elem;

                elem = elem.next;

                tmp.next = newTable[index];
                newTable[index] = tmp;
            }
        }
    }

    /**
     * Adds the specified object with the specified key in the receiver.
     *
     * @param value the key element of object
     */
    public void put(WeakIdMap.WeakIdKey value) {
        // Check if the value is not equal to null
        //
        WeakIdMapStrong.WeakIdKeyStrong idkey = (WeakIdMapStrong.WeakIdKeyStrong) value;
        if (idkey == null)
            throw new NullPointerException("null is not a valid value for MapOfLongToObject");

        WeakIdMapStrong.WeakIdKeyStrong[] tab = table;

        // Computing the position
        //
        long longId = idkey.asLong;
        int index = (int) ((longId & MAX_POSITIV) % tab.length);

        // Head of the bucket
        //
        WeakIdMapStrong.WeakIdKeyStrong elem = tab[index];

        // An entry with the same id is replaced in place. Count is left as it is, a cached old key
        // is swapped for the new one, and growth happens only for a new id.
        if (elem != null) {
            WeakIdMapStrong.WeakIdKeyStrong prev = null;
            WeakIdMapStrong.WeakIdKeyStrong scan = elem;

            // Replace an element with the same id in place
            //
            while (scan != null) {
                if (scan.asLong == longId) {
                    // The new key takes over the old node's position, and the old node is
                    // detached.
                    idkey.next = scan.next;
                    scan.next = null;

                    if (cache == scan)
                        cache = idkey;

                    if (prev != null) {
                        prev.next = idkey;

                    } else {
                        tab[index] = idkey;
                    }

                    return;
                }

                prev = scan;
                scan = scan.next;
            }
        }

        // If the count is greater than the threshold, resize the array.
        //
        if (count >= threshold) {

            // After growing, the insert is retried so the index is recomputed for the new length.
            // Growth repeats while count still reaches the threshold.
            rehash();
            put(idkey);

        } else {

            // Add the element to the top of the list
            //
            idkey.next = elem;

            cache = idkey;
            tab[index] = idkey;

            count++;
        }
    }

    /**
     * Removes an the element specified by the key parameter.
     *
     * @param key The key specifying the element to remove.
     */
    public void remove(long key) {
        // Cleared even when the id is absent.
        cache = null;

        WeakIdMapStrong.WeakIdKeyStrong[] tab = table;

        int index = (int) ((key & MAX_POSITIV) % tab.length);
        WeakIdMapStrong.WeakIdKeyStrong elem = tab[index];
        WeakIdMapStrong.WeakIdKeyStrong prev = null;

        // An absent id leaves the map unchanged.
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
     * Removes an element specefied as a parameter.
     *
     * @param objetc The element to remove.
     */
    public void remove(WeakIdMap.WeakIdKey objetc) {
        // Only this exact instance is removed. Another key with the same id stays in place.
        long key = ((WeakIdMapStrong.WeakIdKeyStrong) objetc).asLong;
        cache = null;

        WeakIdMapStrong.WeakIdKeyStrong[] tab = table;

        int index = (int) ((key & MAX_POSITIV) % tab.length);
        WeakIdMapStrong.WeakIdKeyStrong elem = tab[index];
        WeakIdMapStrong.WeakIdKeyStrong prev = null;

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
     * Clear all elements in the receiver.
     */
    public void clear() {
        // An empty map is left untouched, and the table keeps its current length.
        if (count != 0) {
            WeakIdMapStrong.WeakIdKeyStrong[] tab = table;
            cache = null;

            int index = tab.length;

            while (--index >= 0)
                tab[index] = null;

            count = 0;
        }
    }
}
