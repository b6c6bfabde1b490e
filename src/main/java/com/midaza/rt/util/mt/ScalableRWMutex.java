/*
 * Implements a reentrant read/write lock where each thread keeps its read nesting in its own
 * thread-local RecursionCounter, so only a thread's first beginRead and last endRead enter the
 * monitor. Writers raise numberOfWaitingOrActiveWriters before they wait, which stops new readers
 * from entering so writers are not starved. While a thread writes, its counter is cached so that
 * reads nested inside the write skip locking. Each begin must be paired with an end on the same
 * thread.
 */
package com.midaza.rt.util.mt;

/**
 * A reentrant lock that allow either only one writer or multiple readers.    
 * 
 * An upgrade of a read to a write lock is not supported.
 */
public final class ScalableRWMutex implements RWMutex
{

    /** Turns on internal consistency checks */    
    private static final boolean DEBUG = false;
    
    /**
     * Volatile so the owner checks made without holding the monitor see the latest writer.
     */
    private volatile Object activeWriter = null; 
    /**
     * The writing thread's own counter, so reads nested inside its write are counted without a
     * ThreadLocal lookup.
     */
    private volatile RecursionCounter cachedCounter = null;
    /**
     * Only the owning writer changes this, so it is not volatile.
     */
    private int writerRecursion = 0;
    /**
     * Any nonzero value blocks new readers in beginRead.
     */
    private volatile int numberOfWaitingOrActiveWriters = 0;
    
    /**
     * Counts threads, not nesting levels: each thread is counted once.
     */
    private volatile int numberOfReaders = 0;
    private final ThreadLocal tls = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new RecursionCounter();
        }
    };

    public void beginRead()
    {
        Thread thread = Thread.currentThread();
        if (activeWriter == thread)
        {
            // A read nested inside this thread's own write is only counted; waiting here would
            // block on the writer count that this thread raised itself.
            cachedCounter.inc();
            return;
        }
        RecursionCounter counter = (RecursionCounter)tls.get();
        // inc is true only on the step from 0 to 1, so the first read enters the monitor and a
        // second nested read returns at once.
        if (counter.inc())
        {
            synchronized (this)
            {
                boolean interrupted = false;
                // Waits while any writer is waiting, not only while one is writing.
                while (numberOfWaitingOrActiveWriters != 0)
                {
                    try
                    {
                        wait();
                    } catch (InterruptedException e)
                    {
                        interrupted = true;
                    }
                }
                // An interrupt does not abort the wait; the flag is restored once the lock is
                // held.
                if (interrupted)
                    thread.interrupt();
                numberOfReaders++;
            }
        }
    }

    public void endRead()
    {
        // Local thread is writing, ie. no locking required:
        if (activeWriter != null)
        {
            cachedCounter.dec();
            return;
        }

        RecursionCounter counter = (RecursionCounter)tls.get();
        // dec is true only when the depth reaches 0, so only the outermost endRead gives up the
        // thread's reader slot.
        if (counter.dec())
        {
            synchronized (this)
            {
                numberOfReaders--;
                /*
                 * If writers are waiting, notify all because that's probably
                 * a crowd, else notifying a single thread is enough.
                 */
                if (numberOfWaitingOrActiveWriters != 0)
                {
                    this.notifyAll();
                } else
                {
                    this.notify();
                }
            }
        }
    }

    public void beginWrite()
    {
        Thread thread = Thread.currentThread();
        if (activeWriter != thread)
        {
            RecursionCounter counter = (RecursionCounter)tls.get();
            // A thread that holds a read lock is refused, since numberOfReaders, which counts this
            // thread, would never reach zero.
            if (counter.getDepth() > 0)
            {
                throw new IllegalMonitorStateException("RWMutex: Reader-writer propagation occurred.");
            }
            synchronized (this)
            {
                // Raised before waiting so that current readers can drain while new readers are
                // held back.
                numberOfWaitingOrActiveWriters++;
                boolean interrupted = false;
                while (activeWriter != null || numberOfReaders != 0)
                {
                    try
                    {
                        wait();
                    } catch (InterruptedException e)
                    {
                        interrupted = true;
                    }
                }
                if (interrupted)
                    thread.interrupt();
                activeWriter = thread;
                cachedCounter = counter;
                writerRecursion++;
            }
        } else
        {
            writerRecursion++;
        }
    }

    public final void endWrite()
    {
        // Changed without locking, so only the owning thread may call this.
        writerRecursion--;
        if (writerRecursion == 0)
        {
            synchronized (this)
            {
                // Lowered only at the outermost endWrite, matching the single raise made in
                // beginWrite.
                numberOfWaitingOrActiveWriters--;
                cachedCounter = null;
                activeWriter = null;
                // Wake all waiting readers and writers.
                this.notifyAll();
            }
        }
    }

    public String toString()
    {
        return (activeWriter == null) ? "RWMutex: " + numberOfReaders + " reader(s)"
                : "RWMutex: 1 writer (" + activeWriter + ")";
    }
    
// ------------------------------------------------------------------------
// -- HELPER
// ------------------------------------------------------------------------
    static final class RecursionCounter
    {
        int depth;
        
        final boolean inc()  { return ++depth == 1; }
        final boolean dec()  { return --depth == 0; }
        /**
         * beginWrite reads this to refuse an upgrade from read to write.
         */
        final int getDepth() { return depth;        }
    }
}
