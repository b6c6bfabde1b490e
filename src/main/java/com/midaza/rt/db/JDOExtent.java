package com.midaza.rt.db;

import com.midaza.rt.db.weak.WeakQueue;
import com.midaza.rt.db.weak.WeakReferences;
import com.bralevo.spi.BoundToTransaction;

import java.util.HashSet;
import java.util.Iterator;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;

/**
 * Extent whose iterators are tracked only through weak references, so closeAll() can close the
 * live ones while iterators a caller drops can still be collected. The extent joins the
 * transaction when its first tracked iterator is made.
 */
public final class JDOExtent implements Extent, BoundToTransaction {
    
    private LocalPersistenceManager myPm;
    private Class clazz;
    private String clazzName;
    private boolean subclasses;
    private Object syncObject = new Object();
    private WeakQueue queue;
    private HashSet localExtents = new HashSet();

    private static final int DEFAULT_READ_AHEAD = 0;

    JDOExtent(Class cls, LocalPersistenceManager pm, boolean subclass) {
        this(cls.getName(), pm, subclass);
        // Set after delegating, so an extent built from a class name alone keeps clazz null and
        // getCandidateClass() returns null.
        clazz = cls; // something to return for getCandidateClass()
    }

    JDOExtent(String clazzName, LocalPersistenceManager pm, boolean subclass) {
        this.clazzName = clazzName;
        this.myPm = pm;
        subclasses = subclass;
        queue = WeakReferences.createWeakQueue();
    }

    private LocalExtent getNewExtent() {
        LocalExtent extent;

        // iteratorNoAssert() already holds syncObject when it calls this; the lock is reentrant,
        // so there is no deadlock.
        synchronized(syncObject) {
            extent = (LocalExtent) myPm.getAdapterFactory().makeExtent(
                    myPm, clazzName, subclasses);
        }

        return extent;
    }

    public String getName() {
        return clazzName;
    }
    
    /**
     * Drops the weak references whose iterators have been collected.
     */
    private void processQueue() {
        Object li = null;
        while ((li = queue.pollWeakReference()) != null) {
            localExtents.remove(li);
        }
    }

    
    
    /**
     * Like iterator() but does not check to see if transaction is active.
     * @see #iterator()
     */
    private ExtentIterator iteratorNoAssert() {

        ExtentIterator it;
        synchronized(syncObject) {
            // Bind to the transaction when the first iterator is created.
            if (localExtents.size() == 0) {
                myPm.getTransaction().register(this);
            }

            // The LocalExtent is constructed while holding the sync object.
            it = new ExtentIterator(this, getNewExtent());
            if (myPm.hasActiveCacheEnabled()) {
                // Runs after the ExtentIterator constructor has applied the global default, so -1
                // overrides it.
                it.setReadAhead(-1); // disables preflush.
            }

            // Prunes collected iterators before adding the new one, so the set does not grow with
            // dead references.
            processQueue();
            
            // Only a weak reference is kept; an iterator that is never closed does not stay
            // reachable through this set.
            localExtents.add(queue.createWeakReference(it));
        }

        return it;
    }

    /**
     * Return an iterator over the instances in the {@link #getName
     * extent name}.
     */
    public Iterator iterator() {
        // Checked before iteratorNoAssert() so nothing is registered with an inactive transaction.
        assertTransactionActive();

        return iteratorNoAssert();
    }

    /**
     * @return Whether this extent includes subclasses.
     */
    public boolean hasSubclasses() {
        return subclasses;
    }

    /**
     * @return The java class object passed in to the constructor, or null
     * if the extent was created from a class name only.
     * @see Extent#getCandidateClass
     */
    public Class getCandidateClass() {
        return clazz;
    }

    /**
     * @see Extent#getPersistenceManager
     */
    public PersistenceManager getPersistenceManager() {
        return myPm;
    }

    /**
     * Throws if the transaction of this extent's persistence manager
     * is not active.
     */
    final void assertTransactionActive() {
        myPm.assertTransactionActive();
    }

    /**
     * Closes all iterators obtained from this extent.
     */
    public void closeAll() {
        synchronized(syncObject) {
            // Close the remembered iterators.
            for (Iterator it = localExtents.iterator(); it.hasNext();) {
                Object wr = it.next();
                // The referent is null once the iterator has been collected.
                ExtentIterator li = (ExtentIterator) queue.getReferent(wr);
                if (li != null && !li.isClosed())
                    li.close(this);
            }

            // Replacing the set drops every reference at once. Queue entries still pending for the
            // old set become no-op removals in processQueue().
            localExtents = new HashSet();// Use GC.
        }
    }

    /**
     * Close the passed-in iterator.
     *
     * Throws if the passed-in iterator is not compatible
     * with this Extent.
     */
    public void close(Iterator it) {
        // Only the type is checked here; ExtentIterator.close also throws when the iterator came
        // from a different extent.
        if (!(it instanceof ExtentIterator)) { 
            throw myPm.bindingSupport().runtime("Iterator has not been " +
                "obtained via this Extent: " + it).Throw();
        }
        
        ((ExtentIterator) it).close(this);
    }

    /**
     * Close this extent and any derived iterators and unregister
     * from the transaction.
     */
    public void close() {
        synchronized(syncObject) {
            closeAll();
            // Iterators are closed before unregistering, while the transaction is still reachable.
            myPm.getTransaction().unregister(this);
        }
    }

    /**
     * Ignore.
     */
    public void transactionTerminated() {
        // Just ignore
    }

    /**
     * Closes all iterators before the transaction terminates.
     */
    public void transactionPreTerminate() {
        // Closes the iterators but leaves the extent registered with the transaction.
        closeAll();
    }

    /**
     * Ignore.
     */
    public void transactionPrePrepare() {}

    /**
     * Returns an iterator over an index this extent.
     * @param name - the name of the index to use or null for default
     */
    public Iterator iterator(String name, boolean update) {
        assertTransactionActive();
        ExtentIterator it = iteratorNoAssert();
        // The index must be set on the LocalExtent before any key or range selection, which runs
        // against that index.
        it.setIndex(name, update);
        return it;
    }

    public final Iterator iterator(
            String indexName, Object key, boolean ascending) {
        assertTransactionActive();
        ExtentIterator it = iteratorNoAssert();
        it.setIndex(indexName, true);
        // From here on next() and hasNext() use the returned keyed iterator instead of the
        // LocalExtent.
        it.selectKey(key, ascending);
        return it;
    }

    public final Iterator iterator(
            String indexName, Object key1, Object key2, boolean include1,
            boolean include2, boolean ascending) {
        assertTransactionActive();
        ExtentIterator it = iteratorNoAssert();
        it.setIndex(indexName, true);
        it.selectRange(key1, key2, include1, include2, ascending);
        return it;
    }

    /**
     * Returns the LocalExtent behind an iterator obtained from a JDOExtent.
     */
    public static LocalExtent getLocalExtent(Iterator it) {
        try {
            // A null iterator passes the cast and then fails on getImp() with a
            // NullPointerException, not the converted cast exception.
            LocalExtent extentIterator = ((ExtentIterator) it).getImp();
            return extentIterator;
        } catch (ClassCastException e) {
            throw LocalPersManagerFactory.castException(
                        "Iterator", it).Throw();
        }
    }

    /**
     * Casts the passed-in iterator to an ExtentIterator.
     * @param it - a JDOExtent.ExtentIterator
     */
    public static ExtentIterator getExtentIterator(Iterator it) {
        try {
            // A null argument passes the cast and is returned as null.
            return (ExtentIterator) it;
        } catch (ClassCastException e) {
            throw LocalPersManagerFactory.castException(
                        "Iterator", it).Throw();
        }
    }

    /**
     * Iterator over the instances of an extent.
     */
    public static class ExtentIterator implements Iterator {
        private LocalExtent imp;
        private Iterator it;
        private boolean closed;
        private JDOExtent which;
        private int readahead = DEFAULT_READ_AHEAD;

        private static final String PROP_GLOBAL_IMMEDIATERESOLVE =
            "poet.extents.immediateResolve";
        private static final String PROP_GLOBAL_EXTENTPREFETCH =
            "poet.extents.preFetch";

        private static int defaultReadAhead = 0;
        private static boolean defaultImmediateResolve = true;

        static {
            // When the preFetch property is set and non-empty, immediateResolve is ignored and
            // stays true. Only values from 0 to Short.MAX_VALUE are taken: "50" gives 50; "-1",
            // "40000" or "abc" leave 0.
            String readAheadStr = 
                System.getProperty(PROP_GLOBAL_EXTENTPREFETCH);
            if (readAheadStr == null || readAheadStr.equals("")) {
                String prop = 
                        System.getProperty(PROP_GLOBAL_IMMEDIATERESOLVE);
                if (prop != null) {
                    defaultImmediateResolve = ("true".equals(prop));
                }
                else {
                    // default = true
                    defaultImmediateResolve = true;
                }
            }
            else {
                try {
                    int read = Integer.parseInt(readAheadStr);
                    if (read >= 0 && read <= Short.MAX_VALUE)
                        defaultReadAhead = read;
                } catch (NumberFormatException e) {
                    // fail silently
                }
            }
        }

        ExtentIterator(JDOExtent which, LocalExtent imp) {
            this.which = which;
            this.imp = imp;
            it = null;
            closed = false;
            
            // Default to immediate retrieve.  Pass false in case you want to
            // save client memory.  Iterating is a little slower, or can be
            // explicitly configured to use a buffered read ahead iteration.
            if (defaultImmediateResolve) {
                // imp must be non-null here because setReadAhead forwards to it.
                setReadAhead(defaultReadAhead);
            }
            else {
                // readahead still holds 0 at this point, so this sets -1.
                setImmediateRetrieve(false);
            }
        }

        /**
         * Returns the LocalPersistenceManager for this JDO extent.
         */
        public final LocalPersistenceManager getPersistenceManager() {
            return (LocalPersistenceManager) which.getPersistenceManager();
        }

        /**
         * Returns the LocalExtent behind this iterator.
         */
        final LocalExtent getImp() {
            return imp;
        }

        /**
         * This passes the config option further down to the state manager
         * iterator.
         */
        public void setIsOidIterator(boolean b) {
            // After a key or range selection the flag goes to that selected iterator, otherwise to
            // the whole extent.
            if (it != null) {
                imp.setIsOidIterator(it, b);
            }
            else {
                imp.setIsOidIterator(b);
            }
        }

        public final Object next() {
            if (closed) {
                // The transaction check runs first, so outside a transaction its error takes
                // precedence over NoSuchElement.
                which.assertTransactionActive();
                throw which.myPm.bindingSupport().noSuchElement("").Throw();
            }

            if (it != null) {
                return it.next();
            }
            else {
                // No hasNext() check here; behaviour past the end is left to the LocalExtent.
                Object v = imp.current();
                imp.advance(1);
                return v;
            }
        }

        /**
         @param name - the name of the index to use or null for default
         */
        final void setIndex(String name, boolean update) {
            imp.setIndex(name, update);
        }

        final void selectKey(Object key, boolean ascending) {
            it = imp.selectKey(key, ascending);
        }

        final void selectRange(Object val1, Object val2,
                boolean include1, boolean include2, boolean ascending) {
            it = imp.selectRange(val1, val2, include1, include2, ascending);
        }

        public final boolean hasNext() {
            // Returns before touching imp, which close() has set to null.
            if (closed) { 
                return false;
            }
            if (it != null) {
                return it.hasNext();
            }
            else {
                return imp.hasNext();
            }
        }

        // JDO Section -------------------------------------------------------
        // The following implemented methods are totally JDO concerned based
        // on the semantics for JDO

        public final void remove() {
            // Removal is never supported, whatever the iterator state.
            throw which.myPm.bindingSupport().unsupported("").Throw();
        }

        final boolean isClosed() {
            return closed;
        }

        /**
         * Close this iterator.
         *
         * @param extent The extent that created this iterator; throws if
         * 'extent' is not the extent that created this iterator
         */
        public final void close(JDOExtent extent) {
            // A repeated close returns quietly, even when called with a different extent.
            if (closed)
                return;
            if (extent != which)
                throw which.myPm.bindingSupport().runtime("Iterator has not been " + "obtained via this Extent: " + this).Throw();
            // After this only next(), hasNext() and close() check the closed flag; the other
            // methods still dereference imp.
            imp.dispose();
            imp = null;
            closed = true;
        }

        // End JDO Semantics -------------------------------------------------

        // Caching control ---------------------------------------------------
        // This section could be called "LocalIterator"

        /**
         * Set the 'read ahead' on the iterator according to an integer.
         * Use this method with caution! This can affect data consistency!<br>
         * <ul>
         * <li> Negative ReadAhead means fetch objects one at a time without
         * flushing LocalPersistenceManager.
         * <li>Positive ReadAhead means an optimal number of objects to
         * retrieve from the server at one time.
         * <li>Zero is the default and means fetching only one object and
         * flushing the LocalPersistenceManager...<br>
         * </ul>
         */
        public final void setReadAhead(int read) {

            // Map to the imp or StateManagerIterator underneath which is the
            // actual object that does the activities with the bridge.
            readahead = read;
            imp.setReadAhead(read);
        }

        public final int getReadAhead() {
            return readahead;
        }

        /**
         * Returns whether the iterator resolves objects immediately, i.e.
         * whether the read ahead is not negative.
         */
        public final boolean getImmediateRetrieve() {
            // Any negative value, not just -1, counts as not immediate.
            return (readahead > -1) ? true : false;
        }
        
        /**
         * Set the internal mechanism to work iterating across the iterator that
         * resolves immediately.  This is currently the same as setting to
         * zero or calling <code>setReadAhead()</code>.
         */
        public final void setImmediateRetrieve(boolean b) {
            // A positive read ahead is left untouched, so this only switches between 0 and -1.
            if (readahead > 0) {
                return;
            }
            setReadAhead(b ? 0 : -1);
        }
    }
}
