/*
 * Stores WeakIdKey12 entries in a chained hash table keyed by their long id, with each key serving
 * as its own chain node through its next field. put either replaces an entry with the same id in
 * place or pushes onto the bucket head, growing the table once count reaches threshold. get and
 * both removes walk the same chain. A one-entry cache remembers the key last stored by put and is
 * dropped by every remove and by clear.
 */
package com.midaza.rt.db.weak.jdk12;

import com.midaza.rt.db.weak.WeakIdMap;

import java.util.Iterator;

public final class MapOfLongToObject implements com.midaza.rt.db.weak.MapOfLongToObject {
    private static final float DEFAULT_LOAD_FACTOR = .75f;
    /**
     * Bucket array whose length is the modulus for every bucket index; rehash grows it to 2n+1.
     */
    private WeakIdKey12[] table;
    private int count;
    private int threshold;
    private float loadFactor;
    private static final long MAX_POSITIV = Long.MAX_VALUE;

    /**
     * Rejects a non-positive capacity or load factor with IllegalArgumentException; the threshold
     * is truncated, so 89 slots at 0.75 give 66.
     */
    public MapOfLongToObject(int initialCapacity, float loadfactor) {
        if ((0 < initialCapacity) && !(loadfactor <= 0)) {
            loadFactor = loadfactor;
            table = new WeakIdKey12[initialCapacity];
            threshold = (int) (initialCapacity * loadfactor);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public MapOfLongToObject(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    public MapOfLongToObject() {
        this(89, DEFAULT_LOAD_FACTOR);
    }


    public final int size() {
        return count;
    }

    public final boolean isEmpty() {
        return 0 == count;
    }

    public final Iterator iterator() {
        return new MapOfLongToObjectIterator(this, table, false);
    }

    public final void resetIterator(Iterator iter) {
        ((MapOfLongToObjectIterator) iter).init(this, table, false);
    }

    public final Iterator keys() {
        return new MapOfLongToObjectIterator(this, table, true);
    }

    /**
     * Last key stored by put; get returns it without hashing when its id matches.
     */
    private WeakIdKey12 cache;

    public final WeakIdMap.WeakIdKey get(long asLong) {
        if (null != cache) {
            if (cache.asLong == asLong) {
                return cache;
            }
        }
        WeakIdKey12 tab[] = table;
        // Masking with Long.MAX_VALUE clears the sign bit so the remainder is never negative; id
        // 100 in 89 slots lands in bucket 11.
        int hash = (int) ((asLong & MAX_POSITIV) % tab.length);
        WeakIdKey12 e = tab[hash];
        while (e != null) {
            if (e.asLong == asLong) {
                return e;
            }
            e = e.next;
        }
        return null;
    }

    protected final void rehash() {
        WeakIdKey12 oldTable[] = table;
        int oldCapacity = oldTable.length;
        // Capacity becomes 2n+1, so 89 grows to 179 with threshold (int)(179*0.75)=134; each entry
        // is relinked at the head of its new bucket, which reverses chain order.
        int newCapacity = oldCapacity * 2 + 1;
        WeakIdKey12 newTable[] = new WeakIdKey12[newCapacity];

        threshold = (int) (newCapacity * loadFactor);
        table = newTable;
        for (int i = oldCapacity; i-- > 0;) {
            WeakIdKey12 old = oldTable[i];
            while (old != null) {
                WeakIdKey12 e = old;
                old = old.next;
                int index = (int) ((e.asLong & MAX_POSITIV) % newCapacity);
                e.next = newTable[index];
                newTable[index] = e;
            }
        }
    }

    public final void put(WeakIdMap.WeakIdKey wkey) {
        WeakIdKey12 key = (WeakIdKey12) wkey;
        if (key == null) {
            throw new NullPointerException("null is not a valid value for MapOfLongToObject");
        }
        WeakIdKey12 tab[] = table;
        long asLong = key.asLong;
        int hash = (int) ((asLong & MAX_POSITIV) % tab.length);
        WeakIdKey12 old, ee;
        ee = tab[hash];
        if (ee != null) {
            old = null;
            while (ee != null) {
                // Same id: the new key takes the old node's place in the chain and the old node is
                // detached, so count is unchanged.
                if (ee.asLong == asLong) {// found
                    key.next = ee.next;
                    ee.next = null;
                    if (old != null) {
                        old.next = key;
                    } else {
                        tab[hash] = key;
                    }
                    cache = key;
                    return;// success replace
                }
                old = ee;
                ee = ee.next;
            }
        }
        // Insertion only happens below threshold; otherwise the table grows and put runs again
        // against the new array, where the id is already known to be absent.
        if (count >= this.threshold) {
            rehash();
            put(key);
        } else {
            key.next = tab[hash];
            cache = key;
            tab[hash] = key;
            count++;
        }
    }

    public final void remove(long id) {
        WeakIdKey12 tab[] = table;
        cache = null;
        int hash = (int) ((id & MAX_POSITIV) % tab.length);
        WeakIdKey12 e = tab[hash];

        WeakIdKey12 prev = null;
        while (e != null) {
            if (e.asLong == id) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[hash] = e.next;
                }
                count--;
                e.next = null;
                return;
            }
            prev = e;
            e = e.next;
        }
    }

    /**
     * Only unlinks the node if it is this very key object; if put has since replaced it with
     * another key carrying the same id, the newer key stays.
     */
    public final void remove(WeakIdMap.WeakIdKey wkey) {
        long asLong = ((WeakIdKey12) wkey).asLong;
        WeakIdKey12 tab[] = table;
        cache = null;
        int hash = (int) ((asLong & MAX_POSITIV) % tab.length);
        WeakIdKey12 e = tab[hash];

        WeakIdKey12 prev = null;
        while (e != null) {
            if (e.asLong == asLong) {
                if (e != wkey) {
                    return;
                }
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[hash] = e.next;
                }
                count--;
                e.next = null;
                return;
            }
            prev = e;
            e = e.next;
        }
    }

    public final void clear() {
        // Skipped when already empty; otherwise every bucket is nulled and the cache dropped so
        // get cannot return a removed key.
        if (0 != count) {
            WeakIdKey12 tab[] = table;
            cache = null;
            for (int index = tab.length; --index >= 0;) {
                tab[index] = null;
            }
            count = 0;
        }
    }
}
