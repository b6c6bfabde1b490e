/*
 * Identity-based set built from chained buckets. checkAndAdd hashes with System.identityHashCode
 * into a power-of-two Entry array and compares by reference, so equal but distinct objects are
 * kept apart. The table grows through rehash, clear resets it for reuse, and RLIterator walks the
 * buckets to list every recorded object.
 */
package com.midaza.rt.db;

import com.midaza.rt.util.misc.Arrays;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Record object instances for later reference, so we can handle cycles in object graphs
final class RecursionLimiter {
    /**
     * The length is always a power of two, 8 at first and four times larger after each rehash, so
     * hash & (length - 1) picks a bucket.
     */
    private RecursionLimiter.Entry[] entries;
    /**
     * Count across all chains; rehash relies on it to know when every entry has moved.
     */
    private int numberOfEntries;

    RecursionLimiter() {
        this.entries = new RecursionLimiter.Entry[8];
        this.numberOfEntries = 0;
    }

    private void rehash() {
        int length = this.entries.length;
        int moved = 0;
        int index = 0;
        // Grows fourfold: a table of 8 gets mask 31 and 32 buckets.
        int mask = (length << 2) - 1;
        RecursionLimiter.Entry[] newEntries = new RecursionLimiter.Entry[mask + 1];

        while (moved < this.numberOfEntries) {
            RecursionLimiter.Entry entry = this.entries[index];
            if (entry == null) {
                ++index;
            } else {
                // Each entry is unlinked from its old chain head and pushed onto its new chain
                // using the stored hash, so identityHashCode is not recomputed.
                RecursionLimiter.Entry next = entry.next;
                this.entries[index] = next;
                int bucket = entry.hashCode;
                bucket &= mask;
                entry.next = newEntries[bucket];
                newEntries[bucket] = entry;
                ++moved;
            }
        }

        this.entries = newEntries;
    }

    boolean checkAndAdd(Object object) {
        int identityHashCode = System.identityHashCode(object);
        RecursionLimiter.Entry entry = this.entries[identityHashCode & this.entries.length - 1];
        // Already recorded, compared by reference, so nothing is added.
        if (entry != null && entry.find(object)) {
            return false;
        } else {
            // Grows only when chains average more than about four entries: with 8 buckets the test
            // first passes at 36 stored entries, since 36 >> 2 = 9 > 8.
            if (this.entries.length < this.numberOfEntries >> 2) {
                this.rehash();
            }

            // The bucket is recomputed because a rehash changes the mask; the new entry goes at
            // the chain head.
            int bucket = identityHashCode & this.entries.length - 1;
            this.entries[bucket] = new RecursionLimiter.Entry(object, identityHashCode, this.entries[bucket]);
            ++this.numberOfEntries;
            return true;
        }
    }

    void clear() {
        // The bucket array keeps its size; only its contents and the count are reset.
        if (this.numberOfEntries > 0) {
            Arrays.fill(this.entries, (Object) null);
            this.numberOfEntries = 0;
        }

    }

    Iterator iterator() {
        return new RecursionLimiter.RLIterator();
    }

    // Class for iterating over the object instances recorded by RecursionLimiter
    private final class RLIterator implements Iterator {
        int index;
        RecursionLimiter.Entry entry;

        RLIterator() {
            // Starts past the last bucket and walks toward index 0.
            this.index = RecursionLimiter.this.entries.length;
            this.entry = null;
        }

        public boolean hasNext() {
            RecursionLimiter.Entry entry = this.entry;
            int index = this.index;
            RecursionLimiter.Entry[] entries = RecursionLimiter.this.entries;
            // Skips to the next non-empty bucket and caches the position, so a following next does
            // not search again.
            while (entry == null && index > 0) {
                --index;
                entry = entries[index];
            }

            this.entry = entry;
            this.index = index;
            return entry != null;
        }

        public Object next() {
            RecursionLimiter.Entry entry = this.entry;
            int index = this.index;
            RecursionLimiter.Entry[] entries = RecursionLimiter.this.entries;
            while (entry == null && index > 0) {
                --index;
                entry = entries[index];
            }

            this.entry = entry;
            this.index = index;
            if (entry != null) {
                Object object = this.entry.object;
                // Moves along the current chain; when it ends, the next call resumes at the bucket
                // below.
                this.entry = this.entry.next;
                return object;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    // Class for managing entries of objects. Objects can be referenced by their hash code
    private static final class Entry {
        RecursionLimiter.Entry next;
        final Object object;
        final int hashCode;

        boolean find(Object object) {
            for(RecursionLimiter.Entry entry = this; entry != null; entry = entry.next) {
                if (entry.object == object) {
                    return true;
                }
            }

            return false;
        }

        Entry(Object object, int hashCode, RecursionLimiter.Entry next) {
            this.object = object;
            this.hashCode = hashCode;
            this.next = next;
        }
    }
}
