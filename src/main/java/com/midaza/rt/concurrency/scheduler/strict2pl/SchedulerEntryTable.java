/*
 * Maps objects to SchedulerEntry records through an array of SchedulerEntryList buckets, indexed
 * by the hash with its sign bit cleared, modulo the array length. lookup picks or creates the
 * bucket while holding this table's monitor, then searches that bucket outside the monitor and
 * retries whenever the list returns null. When either the entry count or the bucket count reaches
 * threshold, compress_ first drops empty entries and buckets. Only if the table is still over
 * threshold does rehash_ move every entry into a new array sized from the entry count. entryCount
 * is also changed by the lists, under a lock of their own rather than this table's monitor.
 */
package com.midaza.rt.concurrency.scheduler.strict2pl;

import java.io.PrintStream;

/**
 * Hash table that holds all currently used SchedulerEntry objects.
 */
final class SchedulerEntryTable {

        private static final boolean DEBUG = false;

        private SchedulerEntryList table[];

        private int bucketCount;

        /**
         * Package-visible, so SchedulerEntryList can increment it on create and decrement it on
         * dispose; those updates hold the lists' shared lock, not this table's monitor.
         */
        int entryCount;

        /**
         * Capacity times LOAD_FACTOR, truncated; both entryCount and bucketCount are tested
         * against it.
         */
        private transient int threshold;

        static private float LOAD_FACTOR = new Float("0.75").floatValue();

        /**
         * Used both as the default size and as the smallest size rehash_ will pick; for example,
         * 2001 * 0.75 = 1500.75 gives a threshold of 1500.
         */
        static private int INITIAL_CAPACITY = 2001;

        /** Constructors **/
        public SchedulerEntryTable(int initialCapacity) {
                super();
                // A zero argument selects INITIAL_CAPACITY; any other value is used as given, and
                // a negative one makes the array allocation throw.
                init_(initialCapacity == 0 ? INITIAL_CAPACITY : initialCapacity, LOAD_FACTOR);
        }

        /**
         * Looks up the SchedulerEntry for an object. Creates a SchedulerEntry
         * if one does not exist.
         */
        public SchedulerEntry lookup(Object o) {
                // Computed once, outside the loop; each retry recomputes only idx, because a
                // rehash may have changed the table length. A null o throws here.
                int hash = o.hashCode();

                // The bucket may be sweeped by a concurrent rehash before it is
                // searched; in that case the lookup is retried.
                for (;;) {
                        int idx;
                        SchedulerEntryList l;
                        SchedulerEntryList[] buckets;
                        synchronized (this) {
                                // Compress runs first, since dropping empty entries and buckets
                                // may bring both counts under threshold and make the rehash
                                // unnecessary.
                                if (entryCount >= threshold || bucketCount >= threshold) {
                                        compress_();
                                }
                                if (entryCount >= threshold || bucketCount >= threshold) {
                                        rehash_();
                                }
                                // This array and idx are passed to the list, so it can tell
                                // whether it is still this bucket of this array after the monitor
                                // is released.
                                buckets = table;
                                // The mask keeps the index non-negative; for a hash of -5 the
                                // masked value is 2147483643, and 2147483643 % 2001 = 438, whereas
                                // -5 % 2001 would be -5.
                                idx = (hash & 0x7FFFFFFF) % table.length;
                                l = table[idx];
                                if (l == null) {
                                        /* Insert a new SchedulerEntryList bucket */
                                        l = SchedulerEntryList.createSchedulerEntryList();
                                        table[idx] = l;
                                        bucketCount++;
                                }
                        }
                        // Searched outside the table lock. A null result means the bucket was
                        // swept by a rehash or compress, or left the table, and the loop starts
                        // again.
                        SchedulerEntry e = l.lookup(o, this, buckets, idx);
                        if (e != null) {
                                return e;
                        }
                }
        }

        /**
         * This initializes the SchedulerEntryTable.
         */
        private void init_(int initialCapacity, float loadFactor) {
                bucketCount = 0;
                entryCount = 0;
                table = new SchedulerEntryList[initialCapacity];
                threshold = (int) (initialCapacity * loadFactor);
        }

        private void rehash_() {
                int oldCapacity = table.length;
                // Sized from the live entry count rather than the old capacity; for example, 1500
                // entries give 3001 buckets and a threshold of 2250. Fewer than 1000 entries fall
                // back to 2001.
                int newCapacity = entryCount * 2 + 1;
                if (newCapacity < INITIAL_CAPACITY) {
                        newCapacity = INITIAL_CAPACITY;
                }
                SchedulerEntryList newTable[] = new SchedulerEntryList[newCapacity];

                // The local total shadows the field, which is only assigned once every list has
                // been moved.
                int bucketCount = 0;
                SchedulerEntryList oldTable[] = table;
                for (int i = oldCapacity; i-- > 0;) {
                        SchedulerEntryList l = oldTable[i];
                        if (l == null)
                                continue;
                        // Each list moves its entries into newTable, marks itself swept, and
                        // returns how many new buckets it created there.
                        bucketCount += l.rehash(newTable, this);
                }

                this.bucketCount = bucketCount;
                table = newTable;
                for (int i = oldCapacity; i-- > 0;) {
                        SchedulerEntryList l = oldTable[i];
                        if (l == null)
                                continue;
                        // The slot is nulled before the list is cleared and pooled. A lookup still
                        // holding this list then fails the buckets[idx] check, even though clear
                        // resets the swept flag.
                        oldTable[i] = null;
                        SchedulerEntryList.disposeSchedulerEntryList(l);
                }
                threshold = (int) (newCapacity * LOAD_FACTOR);
        }

        private void compress_() {
                int nbuckets = table.length;
                for (int i = nbuckets; i-- > 0;) {
                        SchedulerEntryList l = table[i];
                        if (l == null)
                                continue;
                        // A true result means the list is now empty; the list has already
                        // decremented entryCount for each entry it disposed.
                        if (l.compress(this)) {
                                table[i] = null;
                                SchedulerEntryList.disposeSchedulerEntryList(l);
                                bucketCount--;
                        }
                }
        }

        /**
         * Prints the entire schedule of the scheduler to the given PrintStream.
         */
        synchronized void printSchedule(PrintStream out) {
                int len = table.length;
                for (int i = 0; i < len; i++) {
                        if (table[i] != null) {
                                out.println("<list num=" + Integer.toString(i) + ">");
                                table[i].printSchedule(out);
                                out.println("</list>");
                        }
                }
        }
}
