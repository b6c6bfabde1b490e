/*
 * Gathers the ids of objects written or deleted outside persistent transactions, per persistence
 * manager, and, once a checkpoint or commit succeeds, pushes them to a shared runner that fires
 * insert, update and delete events to matching watches. Watches are Resources registered per class
 * or per object through the enable methods. An extent is watched as its candidate class, and a
 * class watch also sees subclass instances because delivery walks up the superclass chain.
 * Recording and pushing both synchronize on the sink. The watch maps have their own locks because
 * TxnFilter.run reads them when the runner delivers a filter. An abort, or a failed checkpoint or
 * commit, discards the gathered ids.
 */
package com.midaza.rt.db;

import com.midaza.rt.util.container.MapOfIntToObject;
import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.MessageQueue;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.MultiThreadedMessenger;
import com.midaza.rt.util.message.NoDeliveryException;
import com.midaza.rt.util.message.Runner;
import com.midaza.rt.util.resource.Resource;

import java.util.ArrayList;
import java.util.HashMap;

import javax.jdo.spi.PersistenceCapable;

/**
 * Create an event sink that only works within a single VM.
 */
public class SingleVMEventSink extends MultiVMEventSink {

    /**
     * When true, each filter run prints its insert, update and delete counts to standard error.
     */
    private final static boolean DEBUG = false;

    /**
     * Operation-event watches keyed by Class; the value is the Resource handed to the caller,
     * which is also passed to the fire methods. Guarded by synchronizing on the map itself.
     */
    final HashMap classWatches = new HashMap();

    /**
     * Operation-event watches keyed by the watched Referencable, with the same locking as
     * classWatches.
     */
    final HashMap objectWatches = new HashMap();

    /**
     * Concurrency-event watches keyed by Class; entries are added and removed here, but
     * TxnFilter.run does not read them.
     */
    final HashMap classConCurr = new HashMap();

    /**
     * Concurrency-event watches keyed by Referencable, locked on the map like the others.
     */
    final HashMap objectConCurr = new HashMap();

    /**
     * Cache from class id to loaded Class, filled lazily by TxnFilter.ref2class; a class that
     * failed to load is not cached and is looked up again next time.
     */
    private MapOfIntToObject classid2class = new MapOfIntToObject();

    /**
     * Maps each LocalPersistenceManager to the TxnFilter gathering its ids. It is only touched
     * inside methods synchronized on this sink. An entry lives from the first recorded write or
     * delete until the next checkpoint, commit or abort.
     */
    HashMap txn2filter = new HashMap();

    /**
     * Create a single VM event sink.
     */
    public SingleVMEventSink(LocalPersManagerFactory lpmf,
                             final EventSink notifyReceiver) {
        super(lpmf, notifyReceiver);
    }

    /**
     * Static, so every sink in the VM pushes into the same channel: a MessageQueue in front of a
     * Runner, served by a MultiThreadedMessenger created with count 1.
     */
    private static final MessageSink runner
            = setupChannels(new Runner(), 1);

    /**
     * Wraps ms in a MessageQueue served by a MultiThreadedMessenger created with count num, and
     * returns the queue as the sink to push to. With a null sink or a num of 0 or less, ms itself
     * is returned and pushes reach it directly.
     */
    private static MessageSink setupChannels(MessageSink ms, int num) {
        if ((ms != null) && (num > 0)) {
            MessageQueue mq = new MessageQueue();
            new MultiThreadedMessenger(mq, ms, num);
            return mq;
        }
        return ms;
    }

    /**
     * The caller must already have checked that src is a JDOExtent, since the cast fails
     * otherwise.
     */
    private Class mapExtent(Object src) {
        return ((JDOExtent) src).getCandidateClass();
    }

    /**
     * Registers for operation events on a class or an object.
     *
     * @param lpmf Internal use (ignore)
     * @param src a <code>Referencable</code>, a <code>Class</code> or an
     *  extent, which is mapped to its candidate class.  A class also
     *  receives the events of instances of its subclasses.
     * @return a Resource.  If the Resource is freed, no more events will arrive.
     */
    final protected Resource enableOperationEvent(final LocalPersManagerFactory lpmf,
                                                  Object src) {
        // Extents are turned into their candidate class before the type checks, so watching an
        // extent is the same as watching its class.
        if (src instanceof JDOExtent) {
            src = mapExtent(src);
        }
        final Object eventSource = src;

        // The Resource keeps its own source so that free removes exactly that key. Registering the
        // same source again replaces the earlier map value.
        if (eventSource instanceof Class) {
            Resource r = new Resource() {
                Object src = eventSource;

                public void free() {
                    synchronized (classWatches) {
                        classWatches.remove(src);
                    }
                }

                // No native state is held here, so there is nothing to release.
                public void freeNative() {
                }
            };
            synchronized (classWatches) {
                classWatches.put(eventSource, r);
            }
            return r;
        }

        // TxnFilter.run looks this map up with each recorded id, so an object watch fires when its
        // key equals that id.
        if (eventSource instanceof Referencable) {
            Resource r = new Resource() {
                Object src = eventSource;

                public void free() {
                    synchronized (objectWatches) {
                        objectWatches.remove(src);
                    }
                }

                public void freeNative() {
                }
            };
            synchronized (objectWatches) {
                objectWatches.put(eventSource, r);
            }
            return r;
        }
        // A source that is neither an extent, a Class nor a Referencable is rejected with a
        // runtime exception built by the binding support.
        throw lpmf.bindingSupport().runtime("Can not handle events from source "
                + eventSource.getClass()).Throw();
    }

    /**
     * Registers for concurrency events on a class or an object.
     *
     * @param lpmf Internal use (ignore)
     * @param src a <code>Referencable</code>, a <code>Class</code> or an
     *  extent, which is mapped to its candidate class.
     * @return a Resource.  If the Resource is freed, no more events will arrive.
     */
    final protected Resource enableConcurrencyEvent(final LocalPersManagerFactory lpmf,
                                                    Object src) {
        // Same registration scheme as enableOperationEvent, but into the concurrency maps.
        if (src instanceof JDOExtent) {
            src = mapExtent(src);
        }
        final Object eventSource = src;

        if (eventSource instanceof Class) {
            Resource r = new Resource() {
                Object src = eventSource;

                public void free() {
                    synchronized (classConCurr) {
                        classConCurr.remove(src);
                    }
                }

                public void freeNative() {
                }
            };
            synchronized (classConCurr) {
                classConCurr.put(eventSource, r);
            }
            return r;
        }

        if (eventSource instanceof Referencable) {
            Resource r = new Resource() {
                Object src = eventSource;

                public void free() {
                    synchronized (objectConCurr) {
                        objectConCurr.remove(src);
                    }
                }

                public void freeNative() {
                }
            };
            synchronized (objectConCurr) {
                objectConCurr.put(eventSource, r);
            }
            return r;
        }
        throw lpmf.bindingSupport().runtime("Can not handle events from source "
                + eventSource.getClass()).Throw();
    }

    /**
     * Returns the filter for lpm, creating and registering one on first use; callers hold the
     * sink's lock, which is what guards txn2filter.
     */
    private TxnFilter filter(LocalPersistenceManager lpm) {
        TxnFilter filter = (TxnFilter) txn2filter.get(lpm);
        if (filter == null) {
            filter = new TxnFilter(lpm);
            txn2filter.put(lpm, filter);
        }
        return filter;
    }


    /**
     * Called after an object was written.
     */
    public final synchronized void firePostWrite(LocalPersistenceManager lpm,
                                                 Object refObj,
                                                 boolean persistentTransaction,
                                                 boolean insert) {
        // The superclass sees the event first. Only writes with persistentTransaction false are
        // gathered here for later delivery.
        super.firePostWrite(lpm, refObj, persistentTransaction, insert);
        if (!persistentTransaction) {
            PersistenceCapable pcref = (PersistenceCapable) refObj;
            TxnFilter f = filter(lpm);
            if (insert) {
                // The object id, not the object, is stored; TxnFilter.run later uses it both as
                // the watch key and to resolve the class.
                f.inserts.add(pcref.jdoGetObjectId());
            } else {
                f.updates.add(pcref.jdoGetObjectId());
            }
        }
    }

    /**
     * Called after an object was deleted.
     */
    public final synchronized void firePostDelete(LocalPersistenceManager lpm,
                                                  Object refObj,
                                                  boolean persistentTransaction) {
        // As in firePostWrite, only deletes outside a persistent transaction are recorded.
        super.firePostDelete(lpm, refObj, persistentTransaction);
        if (!persistentTransaction) {
            PersistenceCapable pcref = (PersistenceCapable) refObj;
            TxnFilter f = filter(lpm);
            f.deletes.add(pcref.jdoGetObjectId());
        }
    }

    /*--------------------------------------------------
      * transaction events
      *--------------------------------------------------*/

    /**
     * Run the filter and possibly remove it.
     *
     * @param pushFilter don't run the filter if false
     * @param remove should we remove this filter from the map
     */
    private synchronized void runFilter(LocalPersistenceManager lpm,
                                        boolean pushFilter,
                                        boolean remove) {
        // No filter means nothing was recorded for lpm since its last checkpoint, commit or abort,
        // so there is nothing to push or remove.
        TxnFilter f = (TxnFilter) txn2filter.get(lpm);
        if (f != null) {
            if (pushFilter) {
                try {
                    // Hands the whole filter to the shared runner; a NoDeliveryException is
                    // swallowed, so those events are dropped without notice.
                    runner.push(f);
                } catch (NoDeliveryException nde) {
                }
            }
            // The entry is removed under the same lock, so later writes by lpm start a new filter
            // and a pushed filter's lists are not added to again.
            if (remove) {
                txn2filter.remove(lpm);
            }
        }
    }

    /**
     * Called when flushing and the transaction has been checkpointed.
     */
    public final void fireCheckpointed(LocalPersistenceManager lpm,
                                       boolean ok) {
        super.fireCheckpointed(lpm, ok);
        // Events are pushed only when the checkpoint succeeded; either way the gathered ids are
        // dropped.
        runFilter(lpm, ok, true);
    }

    /**
     * Called when the transaction was committed.
     */
    public final void fireCommitted(LocalPersistenceManager lpm,
                                    boolean ok) {
        super.fireCommitted(lpm, ok);
        // Same as a checkpoint: push only on success, always discard.
        runFilter(lpm, ok, true);
    }

    /**
     * Called when the transaction was aborted.
     */
    public final void fireAborted(LocalPersistenceManager lpm,
                                  boolean ok) {
        super.fireAborted(lpm, ok);
        // An abort never pushes, so rolled-back changes produce no events.
        runFilter(lpm, false, true);
    }

    /**
     * Used by the transaction after a reconnect to make sure
     * it starts with a fresh set of events.
     */
    public final void resetAfterReconnect() {
    }

    /**
     * Only push events that really got touched by this txn.
     */
    private class TxnFilter
            implements Runnable, Message {

        /**
         * Ids from firePostWrite with insert true, in call order; writing the same object twice
         * adds its id twice.
         */
        final ArrayList inserts = new ArrayList();

        final ArrayList updates = new ArrayList();

        final ArrayList deletes = new ArrayList();

        /**
         * Taken from the manager when the filter is created, and used to resolve class ids when
         * the filter runs.
         */
        ClassManager classMgr;

        TxnFilter(LocalPersistenceManager lpm) {
            this.classMgr = lpm.getClassManager();
        }

        /**
         * Looks the class id up in the sink's cache and, on a miss, loads the class by name
         * through the class manager. It returns null when the class cannot be loaded, which skips
         * the class walk for that object.
         */
        private Class ref2class(Referencable ref) {
            int cid = ref._pt_getClassId();
            Class c = (Class) classid2class.get(cid);
            if (c == null) {
                try {
                    c = classMgr.loadClass(
                            classMgr.getClassMetaData(cid).getName());
                    classid2class.put(cid, c);
                } catch (ClassNotFoundException c_nfe) {
                    c = null;
                }
            }
            return c;
        }

        /**
         * Fires all inserts, then all updates, then all deletes. For each id, a matching object
         * watch fires once, and so does each class with a watch from the object's class up to
         * Object. Example: an inserted object of class B extends A, watched itself and through A,
         * gets fireInserted twice, once with each Resource.
         */
        public void run() {
            if (DEBUG) {
                System.err.println("i: " + inserts.size() + " u:" + updates.size() + " d:" + deletes.size());
            }

            Object[] objs;
            Referencable ref;
            Resource r;

            // The lists are copied to arrays, and each watch map is locked only for the single
            // lookup, not during the fire call.
            objs = inserts.toArray();
            for (int i = 0; i < objs.length; i++) {
                ref = (Referencable) objs[i];
                synchronized (objectWatches) {
                    r = (Resource) objectWatches.get(ref);
                }
                if (r != null) {
                    fireInserted(lpmf, ref, r);
                }
                // walk up the class hierarchy
                Class c = ref2class(ref);
                // The walk ends after java.lang.Object, whose superclass is null; a null from
                // ref2class skips it entirely.
                for (; c != null; c = c.getSuperclass()) {
                    synchronized (classWatches) {
                        r = (Resource) classWatches.get(c);
                    }
                    if (r != null) {
                        fireInserted(lpmf, objs[i], r);
                    }
                }
            }

            objs = updates.toArray();
            for (int i = 0; i < objs.length; i++) {
                ref = (Referencable) objs[i];
                synchronized (objectWatches) {
                    r = (Resource) objectWatches.get(ref);
                }
                if (r != null) {
                    fireUpdated(lpmf, ref, r);
                }
                // walk up the class hierarchy
                Class c = ref2class(ref);
                for (; c != null; c = c.getSuperclass()) {
                    synchronized (classWatches) {
                        r = (Resource) classWatches.get(c);
                    }
                    if (r != null) {
                        fireUpdated(lpmf, objs[i], r);
                    }
                }
            }

            objs = deletes.toArray();
            for (int i = 0; i < objs.length; i++) {
                ref = (Referencable) objs[i];
                synchronized (objectWatches) {
                    r = (Resource) objectWatches.get(ref);
                }
                if (r != null) {
                    fireDeleted(lpmf, ref, r);
                }
                // walk up the class hierarchy
                Class c = ref2class(ref);
                for (; c != null; c = c.getSuperclass()) {
                    synchronized (classWatches) {
                        r = (Resource) classWatches.get(c);
                    }
                    if (r != null) {
                        fireDeleted(lpmf, objs[i], r);
                    }
                }
            }
        }
    }
}
