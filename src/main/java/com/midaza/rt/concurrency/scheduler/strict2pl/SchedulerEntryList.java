package com.midaza.rt.concurrency.scheduler.strict2pl;

import com.midaza.rt.util.resource.Factory;
import com.midaza.rt.util.resource.Pool;

import java.io.PrintStream;

/**
 * A bucket of the SchedulerEntryTable. It holds the SchedulerEntry objects
 * whose objects hash to this bucket.
 */
final class SchedulerEntryList {
    /**
     * Live entries occupy slots 0 to count-1; every slot at or above count is null after rehash or
     * compress.
     */
    private SchedulerEntry entries[];

    /**
     * Set by rehash once this list's entries have moved to a new table, and by compress once the
     * list is empty and leaves the table. lookup then returns null so the caller retries against
     * the table. clear() resets it before the list goes back to the pool.
     */
    private boolean sweeped = false;

    static private int INITIAL_CAPACITY = 4;

    /** Guards updates of the table's entryCount made from lists. Held briefly, nothing nested. */
    static private final Object ENTRY_COUNT_LOCK = new Object();

    static Pool pool = new Pool(new Factory() {
        public Object create() {
            return new SchedulerEntryList();
        }
    }, 2000);

    private int count;

    /** Constructors **/
    SchedulerEntryList() {
        super();
        entries = new SchedulerEntry[INITIAL_CAPACITY];
        count = 0;
    }

    /**
     * If an entry exists in this list for the given object, return it or else
     * create one and then return it.
     * 
     * Returns null if this list has been "sweeped" by a rehash or compress, or
     * is no longer bucket idx of the given table array (a disposed list is
     * cleared and may be reused); the caller then has to look the object up
     * again in the table.
     */
    synchronized SchedulerEntry lookup(Object o, SchedulerEntryTable table,
            SchedulerEntryList[] buckets, int idx) {
        // The table lock is released before this call, so a rehash or compress may have emptied
        // this list in between.
        if (sweeped || buckets[idx] != this) {
            System.out.print("+");
            return null;
        }
        // Searches from the newest entry down.
        for (int i = count; i-- > 0;) {
            SchedulerEntry e = entries[i];
            if (e.isEntryEqual_(o)) {
                return e;
            }
        }

        // If we reach here, then we have not found an existing SchedulerEntry
        // so we need to create and insert a SchedulerEntry.
        SchedulerEntry e = SchedulerEntry.createEntry(o);
        // This updates a table field under a lock shared by all lists.
        synchronized (ENTRY_COUNT_LOCK) {
            table.entryCount++;
        }
        add_(e);
        return e;
    }

    /**
     * Not synchronized itself. Callers hold this list's lock, or hold the table lock on a list not
     * yet published. Capacity doubles when full: 4, 8, 16 and so on.
     */
    private void add_(SchedulerEntry e) {
        int len = entries.length;
        if (count >= len) {
            SchedulerEntry newEntries[] = new SchedulerEntry[len * 2];
            System.arraycopy(entries, 0, newEntries, 0, len);
            entries = newEntries;
        }
        entries[count++] = e;
    }

    private synchronized void clear() {
        if (count > 0)
            System.out
                    .println("SchedulerEntryList.clear() with a nonempty entries attribute. This should never be happen.");
        count = 0;
        sweeped = false;
    }

    /**
     * Rehashes entries in the list into the newTable. This sets the "sweeped"
     * attribute. This also disconnects entries from the list.
     */
    synchronized int rehash(SchedulerEntryList[] newTable, SchedulerEntryTable table) {
        sweeped = true;
        int newTableLen = newTable.length;
        int bucketCount = 0;
        // Each moved slot is nulled and count is decremented. The list therefore ends empty, which
        // is what clear() expects when the old list is disposed.
        for (int i = count; i-- > 0;) {
            SchedulerEntry e = entries[i];
            entries[i] = null;
            --count;
            int hash = e.getHash_();
            int idx = (hash & 0x7FFFFFFF) % newTableLen;
            SchedulerEntryList newList = newTable[idx];
            if (newList == null) {
                newList = SchedulerEntryList.createSchedulerEntryList();
                newTable[idx] = newList;
                bucketCount++;
            }
            newList.add_(e);
        }
        // Only buckets created here are counted, so the table can total its new bucketCount from
        // these returns.
        return bucketCount;
    }

    /**
     * Compresses empty elements out of the list and disposes of the compressed
     * entries.
     */
    synchronized boolean compress(SchedulerEntryTable table) {
        // Index of the first free slot; each surviving entry found after a gap moves down into it.
        // Example: [A empty, B, C empty, D] becomes [B, D, null, null] with count 2.
        int compressedIdx = -1;
        int newCount = 0;
        for (int i = 0; i < count; i++) {
            SchedulerEntry e = entries[i];
            // The entry is locked while it is compressed and its size tested, so the empty check
            // and the dispose act on the same state.
            synchronized (e) {
                e.compress_();
                if (e.size() == 0) {
                    /* Dispose of this entry because it is empty. */
                    synchronized (ENTRY_COUNT_LOCK) {
                        table.entryCount--;
                    }
                    entries[i] = null;
                    SchedulerEntry.disposeEntry_(e);
                    if (compressedIdx < 0) {
                        compressedIdx = i;
                    }
                } else {
                    newCount++;
                    if (compressedIdx >= 0) {
                        entries[compressedIdx] = e;
                        entries[i] = null;
                        compressedIdx++;
                    }
                }
            }
        }
        count = newCount;
        // True tells the table to drop and dispose this bucket; a lookup that still holds it
        // then starts again.
        sweeped = count == 0;
        return sweeped;
    }

    /**
     * Prints the schedule associated with the transactions on this entry list.
     */
    synchronized void printSchedule(PrintStream out) {
        int len = entries.length;
        for (int i = 0; i < len; i++) {
            if (entries[i] != null) {
                out.println("<entry num=" + Integer.toString(i) + ">");
                entries[i].printSchedule(out);
                out.println("</entry>");
            }
        }
    }

    /** Factory methods **/

    static SchedulerEntryList createSchedulerEntryList() {
        return (SchedulerEntryList) pool.create();
    }

    static void disposeSchedulerEntryList(SchedulerEntryList l) {
        // Resets count and sweeped so the pooled list is usable again.
        l.clear();
        pool.reuse(l);
    }
}
