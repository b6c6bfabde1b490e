package com.midaza.rt.util.mt;

/** A fixed-size lock that allows shared and exclusive access. */
public final class FixedSizeRWMutex implements RWMutex {
    /** Maximum number of concurrent readers. */
    private static final int MAXREADERS = 6;

    /** Turns on internal consistency checks */
    private static final boolean DEBUG = false;

    /* Most of these fields are read in tight loops, thus marked volatile. */
    private volatile Object activeWriter = null;
    private int writerRecursion = 0;
    private volatile int waitingWriters = 0;
    private volatile int numberOfReaders = 0;

    /*
     * A list of all active reader threads plus a count of each thread's
     * recursion level.
     */
    private final int[] readerRecursion = new int[MAXREADERS];
    private final Object[] activeReaders = new Object[MAXREADERS];

    /**
     * Acquire read lock.
     */
    public void beginRead() {
        Thread thread = Thread.currentThread();
        // A thread holding the write lock reads without bookkeeping, and endRead skips it the same
        // way.
        if (activeWriter == thread)
            return;

        // Only a thread itself puts itself into a slot, so finding it here means a nested read.
        // This unsynchronized path is skipped while a writer is active.
        if (activeWriter == null) {
            // Check for recursive lock:
            for (int i = 0; i < MAXREADERS; i++) {
                if (activeReaders[i] == thread) {
                    readerRecursion[i]++;
                    return;
                }
            }
        }

        synchronized (this) {
            // Avoid read lock while writing and avoid writer starvation:
            boolean interrupted = false;
            while (waitingWriters != 0 || numberOfReaders >= MAXREADERS) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted)
                thread.interrupt();
            numberOfReaders++;
            // A free slot exists because fewer than MAXREADERS readers were counted.
            for (int i = 0; i < MAXREADERS; i++) {
                if (activeReaders[i] == null) {
                    activeReaders[i] = thread;
                    readerRecursion[i] = 1;   // first recursion
                    break;  
                }
            }
        }
    }

    /**
     * Release read lock.
     */
    public void endRead() {
        Thread thread = Thread.currentThread();
        if (activeWriter == thread)
            return;

        // Nested releases only decrement and return. The last release frees the slot and falls
        // through to update the count and wake waiters.
        for (int i = 0; i < MAXREADERS; i++) {
            if (activeReaders[i] == thread) {
                readerRecursion[i]--;
                if (readerRecursion[i] == 0) {
                    activeReaders[i] = null;    // last recursion
                    break;  
                }
                return;
            }
        }

        synchronized (this) {
            numberOfReaders--;
            /*
             * If writers are waiting, notify all because that's probably
             * a crowd, else notifying a single thread is enough.
             */
            if (waitingWriters != 0) {
                this.notifyAll();
            } else {
                this.notify();
            }
        }
    }

    /**
     * Acquire write lock.
     */
    public void beginWrite() {
        Thread thread = Thread.currentThread();
        if (activeWriter != thread) {
            synchronized (this) {
                // Counting itself before waiting blocks new readers at once. The count stays
                // raised while writing and is lowered in endWrite.
                waitingWriters++;
                boolean interrupted = false;
                while (activeWriter != null || numberOfReaders != 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted)
                    thread.interrupt();
                activeWriter = thread;
            }
        }
        writerRecursion++;
    }

    /**
     * Release write lock.
     */
    public void endWrite() {
        // Must be called only by the thread holding the write lock.
        writerRecursion--;
        if (writerRecursion == 0) {
            synchronized (this) {
                waitingWriters--;
                activeWriter = null;
                // Wake all waiting readers and writers.
                this.notifyAll();
            }
        }
    }

    public String toString() {
        return (activeWriter == null)
                ? "RWMutex: " + numberOfReaders + " reader(s)"
                : "RWMutex: 1 writer (" + activeWriter + ")";
    }    

}
