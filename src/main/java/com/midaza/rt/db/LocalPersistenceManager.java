/*
 * Implements a JDO persistence manager over a local database by moving each managed instance
 * through the JDO life-cycle states held in its LocalStateManager. Public calls first assert that
 * the manager is open or that a transaction is active, resolve the instance's state manager, and
 * then switch on its state, binding it to the current LocalTransaction, queuing it with that
 * transaction's Bookkeeper, or firing events on the EventSink. Package-level methods such as
 * makePending, makeFlushed, flushTransaction, checkpointTransaction, commitTransaction and
 * rollbackTransaction give the per-object transitions for each phase of a transaction. Reads go
 * through doReadInsideTxn, which tries the DatabaseCache before an ObjectReader and retries reads
 * refused for lock reasons. A weak id map holds the live state managers, and syncObject guards it
 * together with the myPc/lookingFor lookup handshake; where both monitors are needed, the
 * instance's own monitor is taken first.
 */
package com.midaza.rt.db;

import com.midaza.jdo.Locks;
import com.midaza.jdo.event.PersistentObjectEvent;
import com.midaza.jdo.safety.Backup;
import com.midaza.jdo.safety.ShadowFileFactory;
import com.midaza.rt.db.weak.WeakIdMap;
import com.midaza.rt.db.weak.WeakReferences;
import com.midaza.rt.jdoql.QueryFactory;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.util.container.ArrayIterator;
import com.bralevo.spi.ExtendedPersistenceManager;
import com.bralevo.spi.ExtendedTransaction;
import com.bralevo.spi.JDOPersistenceStates;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;

/**
 * The state constants used unqualified in every switch below, such as HOLLOW and PERSISTENT_CLEAN,
 * come from the JDOPersistenceStates interface implemented here.
 */
public class LocalPersistenceManager implements JDOPersistenceStates, PersistenceManagerAdapter, ExtendedPersistenceManager {


    /**
     * Held only for the application: getUserObject and setUserObject read and write it, and both
     * reject a closed manager.
     */
    private Object myUserObject;

    /**
     * Is null if no txn is active.
     */
    private LocalTransaction currentTxn;

    /**
     * Registry of all live objects.
     */
    private final WeakIdMap map;

    /**
     * Copied from the factory in the constructor and pushed into each new Query by newQuery, so
     * changing it with setIgnoreCache affects only queries created afterwards.
     */
    private boolean ignoreCache;

    /**
     * The database we are connected to.
     */
    private final LocalDatabase db;

    /**
     * My PersistenceManagerFactory.
     */
    private LocalPersManagerFactory myPersistenceManagerFactory;

    /**
     * Taken from the factory in the constructor; bindingSupport() and exception() both return it,
     * every error in this class is built through it and raised with Throw(), and it also runs the
     * user callbacks preDelete, preStore, preClear and postLoad.
     */
    private BindingSupport bindingSupport_;

    /**
     * Class manager for the class tree for the database this PM is connected
     * to. The class manager is used to create new object instances and to
     * access the object readers used to read objects.
     */
    private final ClassManager classMgr;

    /**
     * Created in the constructor with this manager; its visitFCO hands each reachable instance to
     * makeProvisionallyPersistent, which is how an implicit makePersistent spreads to the object
     * graph.
     */
    private ProvisionalPersistenceCollector reachabilityCollector;

    /**
     * Receives state managers through enlistPersistentClean and loses them through
     * delistPersistentClean; clear() drains it at the end of a transaction, and
     * initPersistentCleans can replace it with a strong map.
     */
    private WeakIdMap myPersistentCleans;

    /**
     * Maximum number of fill attempts in doBackendRead. With a value of 3, a read that keeps
     * failing with a lock-not-granted error is tried three times with two sleeps in between, and
     * the third failure is rethrown; a value of 0 or 1 allows a single attempt.
     */
    private final int retryCount;

    /**
     * Passed unchanged to Thread.sleep between two read attempts, so it is a delay in
     * milliseconds.
     */
    private final int retryDelay;

    /**
     * Shared field resetter used by commitTransaction, checkpointTransaction and finishTransaction
     * when they clear an object's fields; evict creates its own instance instead.
     */
    private ClearerStateManager clearer = new ClearerStateManager();

    /**
     * Shared tracker passed to every makeTracked call in this class.
     */
    private MakeTrackedStateManager tracker = new MakeTrackedStateManager();

    /**
     * Copied from the factory in the constructor; within this class it is only stored and
     * returned, and syncObject locking is applied regardless of its value.
     */
    private boolean multithreaded;

    /**
     * Set once by close(); assertOpened checks it at the start of nearly every public operation.
     */
    private boolean isClosed_ = false;

    /**
     * When false, clear() also empties the whole live-object map at the end of a transaction
     * instead of only processing the persistent-clean set.
     */
    private boolean isReusable_ = true;

    /**
     * Monitor guarding the live-object map, the myPc/lookingFor handshake and lazy transaction
     * creation; findStateManager also takes the syncObject of another manager directly.
     */
    private final Object syncObject = new Object();

    /**
     * Key looked up in the factory's backend properties for the "fastobjects" backend.
     */
    private static final String KEY_CACHEREFTYPE = "cacheRefType";

    /**
     * System property read once when the class loads; it serves as the fallback in getCacheRefType
     * when the backend property is absent.
     */
    private static final String PROP_GLOBAL_CACHEREFTYPE =

            "fastobjects.backend.cacheRefType";

    /**
     * Options jdk12 and weak can be used here. Weak is an alias for jdk12.
     */
    private static String defaultCacheRefType =
            System.getProperty(PROP_GLOBAL_CACHEREFTYPE);

    /**
     * Value of cacheRefType property used by this object. Null means the
     * default. Created weak maps are then used passing in this property.
     */

    private String cacheRefType = null;

    /**
     * Stays null until setEventSink is called; close, evict, register and most state transitions
     * call it without a null check, so a sink must be installed before the manager is used.
     */
    private EventSink eventSink = null;

    /**
     * The backend property takes precedence over the system-wide default. Example: backend
     * property unset and system property "weak" gives "jdk12"; any other value, including null, is
     * returned unchanged and later handed to WeakReferences.createWeakIdMap.
     */
    private static String getCacheRefType(LocalPersManagerFactory pmf) {
        String prop = null;

        prop = pmf.getBackendProperties("fastobjects").
                getProperty(KEY_CACHEREFTYPE);

        // if the backend property is not set, use the system property
        if (prop == null) prop = defaultCacheRefType;

        // "weak" is accepted as an alias and normalized here, so both spellings select the same
        // map type.
        if ("weak".equals(prop))
            prop = "jdk12";

        return prop;
    }

    /**
     * Not synchronized; the new sink only receives events fired after the assignment.
     */
    public final void setEventSink(EventSink sink) {
        this.eventSink = sink;
    }


    /*========================================== public ==================*/

    /**
     * Get the database this PM is connected to.
     */
    public final LocalDatabase getDatabase() {
        return db;
    }

    /**
     * cacheRefType is computed first because both weak maps, map and myPersistentCleans, are
     * created from it. No transaction is created here; getOrCreateTransaction does that lazily on
     * first use.
     */
    public LocalPersistenceManager(LocalPersManagerFactory myPersistenceManagerFactory, DatabaseAdapter db) {
        cacheRefType = getCacheRefType(myPersistenceManagerFactory);
        this.map = WeakReferences.createWeakIdMap(cacheRefType);
        // The adapter must be a LocalDatabase, since the cast fails with a ClassCastException
        // otherwise.
        this.db = (LocalDatabase) db;
        // A null cache disables every cache path: isCached, cacheTryRead, doCaching and
        // cacheDelete all check for it.
        this.databaseCache = this.db.getDatabaseCache();
        this.myPersistenceManagerFactory = myPersistenceManagerFactory;
        bindingSupport_ = this.myPersistenceManagerFactory.bindingSupport();
        this.classMgr = this.db.getClassManager(myPersistenceManagerFactory.getGenericObjectFactory());
        // The collector receives this manager before the constructor has finished, so it must not
        // depend on fields assigned after this line.
        this.reachabilityCollector = new ProvisionalPersistenceCollector(this);
        this.myPersistentCleans = WeakReferences.createWeakIdMap(cacheRefType);
        retryCount = this.db.getLockRetryCount();
        retryDelay = this.db.getLockRetryDelay();
        ignoreCache = myPersistenceManagerFactory.getIgnoreCache();
        multithreaded = myPersistenceManagerFactory.getMultithreaded();
    }

    /**
     * Exposed so callers can synchronize on the same monitor that guards the map and the lookup
     * handshake.
     */
    public Object getSyncObject() {
        return syncObject;
    }

    /**
     * Has this PM been closed?
     */
    public final boolean isClosed() {
        return isClosed_;
    }

    /**
     * Close access to the database.
     */
    public void close() {
        // The factory's monitor is taken before this manager's own, so deregister runs with both
        // held.
        synchronized (myPersistenceManagerFactory.getSyncObject()) {
            synchronized (syncObject) {
                assertOpened();
                if (isClosed_) {
                    return;
                }
                // An active transaction blocks closing with a retryable error; an inactive or
                // never-created transaction is simply discarded.
                if (currentTxn != null && currentTxn.isActive()) {
                    throw bindingSupport()
                            .canRetryRuntime("Transaction still active", this)
                            .Throw();
                }
                // fireClose runs while the manager is still open; fireClosed runs only after
                // deregistration and after isClosed_ is set, so its listeners see a closed
                // manager.
                eventSink.fireClose(this);
                currentTxn = null;
                // Empties the registry of live state managers; myPersistentCleans is not touched
                // here.
                map.clear();
                myPersistenceManagerFactory.deregister(this);
                isClosed_ = true;
                eventSink.fireClosed(myPersistenceManagerFactory, this);
            }
        }
    }

    /**
     * Get the transaction for this PM.
     */

    public Transaction currentTransaction() {
        // The transaction is created on the first call and the same instance is returned
        // afterwards until close discards it.
        assertOpened();
        return getOrCreateTransaction();
    }

    public final EventSink getEventSink() {
        return eventSink;
    }


    /*========================================== public : ClassManager ===*/

    public final ClassManager getClassManager() {
        return classMgr;
    }

    /**
     * Metadata is resolved through the class id stored in the state manager rather than through
     * the instance.
     */
    final ClassMetaData getClassMetaData(LocalStateManager sm) {
        int classId = sm.getClassId();
        return classMgr.getClassMetaData(classId);
    }

    public final ClassMetaData getClassMetaData(PersistenceCapable pc) {
        return classMgr.getClassMetaData(pc);
    }


    /*========================================== public : Caching ======*/

    /**
     * Remove an object from the cache. The object will transparently be
     * regenerated if its accessed again.
     *
     * @see javax.jdo.PersistenceManager#evict(Object)
     */
    public final void evict(Object pc) {
        // A null argument returns before the transaction check, so evict(null) succeeds even when
        // no transaction is active.
        if (pc == null)
            return;
        assertTransactionActive();
        evictNoAssert(pc);
    }

    /**
     * Evict without asserting an active transaction.
     */
    private void evictNoAssert(Object pc) {
        // Objects with no state manager, or whose state manager reports a different instance, are
        // silently skipped.
        LocalStateManager sm = getStateManagerForFCO(pc);
        if (sm != null) {
            // Rejects a state manager that belongs to another persistence manager.
            assertPersManager(sm);
            evict(sm);
        }
    }

    /**
     * PERSISTENT_NON_TRANSACTIONAL and PERSISTENT_CLEAN lose their field values and end in HOLLOW.
     * TRANSIENT cannot be evicted, and most other states are left untouched.
     */
    private void evict(LocalStateManager sm) {
        short stateid = sm.getState();
        PersistenceCapable instanceOf = sm.getPersistenceCapable();
        switch (stateid) {
            case PERSISTENT_HOLLOW_DELETED_FRESH:
            case PERSISTENT_READ_DELETED_FRESH:
            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_DELETED_PENDING:
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_DELETED_FLUSHED:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_DELETED_FRESH:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_DELETED_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_DELETED_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_PENDING:
            case HOLLOW:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            case PERSISTENT_DIRTY_FRESH:
            case PERSISTENT_DIRTY_PENDING:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_DIRTY_NOTIFY:
            case TRANSIENT_CLEAN:
            case TRANSIENT_DIRTY:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                break;
            case TRANSIENT:
                throw bindingSupport().notApplicableStateChange(sm, "evict").Throw();
            case PERSISTENT_NON_TRANSACTIONAL:
            case PERSISTENT_CLEAN:
                // clearObject may return without touching the fields under an ODMG binding when
                // MASK_CLEAR_OBJECTS is unset; the state still becomes HOLLOW below.
                clearObject(sm, new ClearerStateManager());
                // The deactivated event is fired while the state is still PERSISTENT_CLEAN or
                // PERSISTENT_NON_TRANSACTIONAL.
                eventSink.fireDeactivated(this, instanceOf);
                sm.setState(HOLLOW);
                break;
            case UNUSABLE:
                sm.errorUnusable();
                break;
            default:
                throw bindingSupport().illegalStateChange(sm, "evict").Throw();
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#evictAll(Object[])
     */
    public final void evictAll(Object[] pcs) {
        // Unlike evict(Object), the transaction is asserted before the null check, so a null array
        // still fails without an active transaction; null elements are skipped.
        assertTransactionActive();
        if (pcs == null) return;
        for (int i = 0; i < pcs.length; i++) {
            if (pcs[i] == null) continue;
            evictNoAssert(pcs[i]);
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#evictAll(Collection)
     */
    public final void evictAll(Collection col) {
        // col must not be null; null elements are skipped.
        assertTransactionActive();
        for (Iterator i = col.iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o == null) continue;
            evictNoAssert(o);
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#evictAll()
     */
    public final void evictAll() {
        // syncObject is held for the whole loop so register and deactivate cannot change the map
        // while it is being iterated.
        synchronized (syncObject) {
            assertTransactionActive();
            for (Iterator i = map.iterator(); i.hasNext(); ) {
                LocalStateManager sm = (LocalStateManager) i.next();
                evict(sm);
            }
        }
    }

    /**
     * Refresh a single object. Rereads the object from disk (optimistic)
     * or provokes reacquisition of lock
     */
    public final void refresh(Object sc) {
        // A null argument returns before the transaction check.
        if (sc == null) return;
        assertTransactionActive();
        // An object without its own state manager is rejected instead of ignored, unlike evict.
        LocalStateManager sm = getStateManagerForFCO(sc);
        if (sm == null) {
            throw bindingSupport().notApplicableStateChange(sm, "refresh").Throw();
        }
        refresh(sm);
    }

    /**
     * A reread goes to PERSISTENT_NON_TRANSACTIONAL in an optimistic transaction and to
     * PERSISTENT_CLEAN otherwise. TRANSIENT, TRANSIENT_CLEAN and TRANSIENT_DIRTY reject refresh.
     */
    private final void refresh(LocalStateManager sm) {
        short state = sm.getState();
        switch (state) {
            case PERSISTENT_HOLLOW_DELETED_FRESH:
            case PERSISTENT_READ_DELETED_FRESH:
            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_DELETED_PENDING:
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_DELETED_FLUSHED:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_DELETED_FRESH:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_DELETED_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_DELETED_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_PENDING:
            case HOLLOW:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                break;
            case TRANSIENT:
            case TRANSIENT_CLEAN:
            case TRANSIENT_DIRTY:
                throw bindingSupport().notApplicableStateChange(sm, "refreshPessimistic").Throw();
            case PERSISTENT_NON_TRANSACTIONAL:
            case PERSISTENT_DIRTY_FRESH:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_DIRTY_NOTIFY:
            case PERSISTENT_CLEAN:
                // currentTxn is non-null here because every caller asserts an active transaction
                // first. The dirty states are reread too, so they end in PERSISTENT_CLEAN or
                // PERSISTENT_NON_TRANSACTIONAL and no longer report themselves dirty.
                doReadInsideTxn(sm, currentTxn.getOptimistic()
                        ? PERSISTENT_NON_TRANSACTIONAL : PERSISTENT_CLEAN);
                break;
            case UNUSABLE:
                sm.errorUnusable();
                break;
            default:
                throw bindingSupport().illegalStateChange(sm, "refresh").Throw();
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#refreshAll(Object[])
     */
    public final void refreshAll(Object[] pcs) {
        assertTransactionActive();

        if (pcs == null) return;

        // Each element goes through refresh(Object), so null elements are skipped and the
        // transaction is asserted again per element.
        for (int i = 0; i < pcs.length; i++)
            refresh(pcs[i]);
    }

    /**
     * @see javax.jdo.PersistenceManager#refreshAll(Collection)
     */
    public final void refreshAll(Collection col) {
        assertTransactionActive();
        // col must not be null; each element goes through refresh(Object), which skips nulls.
        for (Iterator i = col.iterator(); i.hasNext(); ) {
            Object o = i.next();
            refresh(o);
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#refreshAll()
     */
    public final void refreshAll() {
        // Iterates the live-object map under syncObject, passing each state manager straight to
        // refresh(LocalStateManager).
        synchronized (syncObject) {
            assertTransactionActive();
            for (Iterator i = map.iterator(); i.hasNext(); ) {
                LocalStateManager sm = (LocalStateManager) i.next();
                refresh(sm);
            }
        }
    }

    /* ---------------- Backup/Shadow Database ---------------- */


    public void backup(Backup backup) {
        // Delegates to the database; only an open manager is required, not a transaction.
        assertOpened();
        getDatabase().backup(backup);
    }

    /**
     * Delegates to the database after checking that the manager is open; instantCommit is passed
     * through unchanged.
     */
    public void enableShadowDatabase(ShadowFileFactory shadowFileFactory,
                                     boolean instantCommit) {
        assertOpened();
        getDatabase().enableShadowDatabase(shadowFileFactory, instantCommit);
    }

    public void disableShadowDatabase() {
        assertOpened();
        getDatabase().disableShadowDatabase();
    }

    public boolean hasShadowDatabaseEnabled() {
        assertOpened();
        return getDatabase().hasShadowDatabaseEnabled();
    }


    /* ---------------- Queries ---------------- */

    /**
     * Do we have caching enabled?
     */
    public boolean hasActiveCacheEnabled() {
        // Fixed at construction; per-transaction ignore-cache flags are not considered here,
        // whereas isCached, cacheTryRead and doCaching consult them.
        return databaseCache != null;
    }

    /**
     * Make an empty query object
     */
    protected final Query makeQuery() {
        // Returns a bare query; the public newQuery methods apply ignoreCache to it afterwards.
        return QueryFactory.makeQuery(this);
    }

    /**
     * Make an empty query object with a compiled query
     */
    protected final Query makeQuery(Object query) {
        return QueryFactory.makeQuery(this, query);
    }

    /**
     * Get a new JDOQL query object.
     */
    public final Query newQuery() {
        // Every other newQuery overload except the OQL branch builds on this one, so they all
        // inherit the open check and the ignoreCache setting.
        assertOpened();
        Query q = makeQuery();
        q.setIgnoreCache(ignoreCache);
        return q;
    }

    /**
     * Get a new JDOQL query object from a compiled query.
     */
    public final Query newQuery(Object query) {
        assertOpened();
        Query q = makeQuery(query);
        q.setIgnoreCache(ignoreCache);
        return q;
    }

    /**
     * Get a new query of the specified type. JDOQL and OQL are supported.
     */
    public final Query newQuery(String queryString, Object query) {
        // JDOQL is matched either by the exact standard name or by "jdoql" in any case, while OQL
        // only matches "org.odmg.OQL" exactly. Example: "JDOQL" selects JDOQL, "oql" falls through
        // to the unsupported-language error.
        if (queryString.equals("javax.jdo.query.JDOQL") || queryString.equalsIgnoreCase("jdoql")) {
            return newQuery(query);
        }

        if (queryString.equals("org.odmg.OQL")) {
            if (query instanceof String) {
                // The OQL path neither asserts an open manager nor applies ignoreCache.
                return new OQLQuery(this, (String) query);
            } else {
                throw bindingSupport().canRetryRuntime("Wrong query type " + query.getClass().getName() + "expected java.lang.String").Throw();
            }
        }

        throw bindingSupport().canRetryRuntime("Unsupported query language: " + queryString).Throw();
    }

    /**
     * Get a new query for instances of the specified class.
     */
    public final Query newQuery(Class cls) {
        // The candidate class is set on top of newQuery(), keeping its open check and ignoreCache
        // setting.
        Query q = newQuery();
        q.setClass(cls);
        return q;
    }

    /**
     * Get a new query for instances in the specified Extent.
     */
    public final Query newQuery(Extent extent) {
        Query q = newQuery();
        q.setCandidates(extent);
        return q;
    }

    /**
     * Get a new query for instances of the specified class that
     * are in the Collection cln.
     */
    public final Query newQuery(Class cls, Collection cln) {
        Query q = newQuery();
        q.setClass(cls);
        q.setCandidates(cln);
        return q;
    }

    /**
     * Get a new query for instances of the specified class that
     * evaluate to true for the specified filter.
     */
    public final Query newQuery(Class cls, String filter) {
        Query q = newQuery();
        q.setClass(cls);
        q.setFilter(filter);
        return q;
    }

    /**
     * Get a new query for instances of the specified class that
     * are in the Collection cln and that
     * evaluate to true for the specified filter.
     */
    public final Query newQuery(Class cls, Collection cln, String filter) {
        Query q = newQuery();
        q.setClass(cls);
        q.setCandidates(cln);
        q.setFilter(filter);
        return q;
    }

    /**
     * Get a new query for instances in the specified Extent
     * that evaluate to true the specified filter.
     */
    public final Query newQuery(Extent extent, String filter) {
        Query q = newQuery();
        // The candidate class is taken from the extent itself, so the query and its candidates
        // agree on the class.
        q.setClass(extent.getCandidateClass());
        q.setCandidates(extent);
        q.setFilter(filter);
        return q;
    }


    /* ---------------- Extents ---------------- */


    /**
     * @see javax.jdo.PersistenceManager#getExtent(Class,boolean)
     */
    public final Extent getExtent(Class c, boolean subClasses) {
        // No open check is made here; the extent receives this manager and the subclass flag
        // unchanged.
        return new JDOExtent(c, this, subClasses);
    }

    /**
     * Create an Extent for the specified class name.
     */
    public final Extent getExtent(String className, boolean subClasses) {
        return new JDOExtent(className, this, subClasses);
    }

    /**
     * Loads the class by name and calls its no-argument constructor; any exception from either
     * step becomes unsupportedType with the class name, and the original exception is not
     * attached.
     */
    private Object newTrackedInstance(String className) {
        try {
            Class c = Class.forName(className);
            return c.newInstance();
        } catch (Exception ex) {
            throw bindingSupport().unsupportedType(className).Throw();
        }
    }


    /*========================================== public : IDs ==========*/

    /**
     * @see javax.jdo.PersistenceManager#getObjectById(Object,boolean)
     */
    public final Object getObjectById(Object id, boolean validate) {
        // Referencable is assignable to Identifiable, as getLongId shows, so Referencable must be
        // tested first or every internal reference would take the Identifiable path.
        assertOpened();
        if (id instanceof Referencable) {
            return getObjectById((Referencable) id, validate);
        } else if (id instanceof Identifiable) {
            return getObjectById(validate, (Identifiable) id);
        } else {
            // Any other id type, and a null id, is rejected with a retryable error.
            throw bindingSupport()
                    .canRetryRuntime("not an object id " + id)
                    .Throw();
        }
    }

    /**
     * Without validation this is getObject: the registered instance or a new HOLLOW one, with no
     * transaction needed. With validation an existing non-transactional instance is read inside
     * the active transaction, and a new instance is created and then retrieved to prove the id
     * exists.
     */
    private final Object getObjectById(Referencable id, boolean validate) {
        if (!validate) return getObject(id);
        synchronized (syncObject) {
            LocalStateManager sm = getStateManagerById(id);
            if (sm != null) {
                if (!sm.isTransactional(null)) {
                    assertTransactionActive();
                    readInsideTxn(sm);
                }
                return sm.getPersistenceCapable();
            } else {
                assertTransactionActive();
                PersistenceCapable ins = getNewObject(id);
                try {
                    // retrieve reads the HOLLOW instance from the store; a failure here means the
                    // id could not be loaded.
                    retrieve(ins); // call retrieve to validate id
                } catch (RuntimeException e) {
                    // The placeholder registered by getNewObject is removed before rethrowing, so
                    // a failed lookup leaves no hollow instance in the map.
                    map.drop(id);
                    throw e;
                }
                return ins;
            }
        }
    }

    /**
     * An instance already in the map is returned without needing a transaction; creating a new one
     * always requires an active transaction, even when validate is false.
     */
    private final Object getObjectById(boolean validate, Identifiable id) {
        synchronized (syncObject) {
            LocalStateManager sm = getStateManagerById(id);
            if (sm != null) {
                if (validate) {
                    if (!sm.isTransactional(null)) {
                        assertTransactionActive();
                        readInsideTxn(sm);
                    }
                }
                return sm.getPersistenceCapable();
            }
            assertTransactionActive();
            // Without validation, a cache hit converts the id into a Referencable directly,
            // skipping _resolveObjectId.
            if (!validate && databaseCache != null) {
                Referencable oid = databaseCache._isCached(id);
                if (oid != null) {
                    return getNewObject(oid);
                }
            }
            // The transaction resolves the external id into an internal reference before the
            // hollow instance is created.
            PersistenceCapable instanceOf = getNewObject(currentTxn._resolveObjectId(id));
            if (validate) retrieve(instanceOf);
            return instanceOf;
        }
    }

    /**
     * Returns the object id of pc, or null if pc is null or not
     * persistence capable.
     */
    public final Object getObjectId(Object pc) {
        // A non-PersistenceCapable argument yields null instead of an error; the id comes from the
        // instance itself.
        assertOpened();
        if (pc != null && pc instanceof PersistenceCapable) {
            return ((PersistenceCapable) pc).jdoGetObjectId();
        }
        return null;
    }

    /**
     * The id is the state manager found through the instance's own manager, converted by
     * LookupObjectId.toLong.
     */
    public static long getLongId(PersistenceCapable p) {
        Identifiable id = getInternalObjectId(p);
        // -1 stands for an object that is not persistent.
        return id == null ? -1 : LookupObjectId.toLong(id);
    }

    /**
     * The internal IntId used for binding an object.
     */
    public static int getIntId(PersistenceCapable p) {
        // Returns 0 when the instance has no state manager of its own in its manager.
        Identifiable id = getInternalObjectId(p);
        return id == null ? 0 : id._pt_getLVal();
    }

    /**
     * The id of the class.
     */
    public static int getClassId(PersistenceCapable p) {
        // Returns 0 when the instance has no state manager of its own in its manager.
        Referencable id = getInternalObjectId(p);
        return id == null ? 0 : id._pt_getClassId();
    }

    /**
     * Internal method to get the object id without the assertion overhead
     * of getObjectId.
     */
    public static final Referencable getInternalObjectId(PersistenceCapable p) {
        // Asks the instance for its manager and then that manager for the state manager, which
        // itself serves as the Referencable id.
        if (p == null) return null;
        // The instance's manager must be a LocalPersistenceManager, since the cast fails
        // otherwise.
        LocalPersistenceManager pm = (LocalPersistenceManager)
                p.jdoGetPersistenceManager();
        if (pm != null) {
            return pm.getStateManagerForFCO(p);
        } else {
            return null;
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#getTransactionalObjectId(Object)
     */
    public final Object getTransactionalObjectId(Object oid) {
        // The argument is the instance, not an id; the result is the same as getObjectId.
        return getObjectId(oid);
    }

    /**
     * Get an object id instance from a string. The class argument is not used.
     */
    public final Object newObjectIdInstance(Class cls, String key) {
        return LookupObjectId.make(key);
    }


    /* ----------------------- makePersistent ----------------------- */

    /**
     * Make a transient instance persistent. All reachables objects of the
     * instance that are not yet persistent become persistent too.
     * Null arguments are ignored.
     */
    public final void makePersistent(Object sc) {
        // The assertion comes before the null check, so makePersistent(null) still fails without
        // an active transaction.
        assertTransactionActive();
        if (sc != null)
            makePersistentNoAssert(sc, true);
    }

    final void makePersistentNoAssert(Object oc, boolean implicit) {
        // Locks the instance itself; getOrCreateStateManager locks it again, which is reentrant,
        // and then takes syncObject in the same order. A non-persistence-capable object is
        // rejected inside the lock by cast2persistent.
        synchronized (oc) {
            this.makePersistent(cast2persistent(oc), implicit);
        }
    }

    /**
     * Returns the state manager even when it belongs to another manager (the read-only case
     * accepted by getOrCreateStateManager), in which case it is left unchanged; the boolean result
     * of makePersistent is discarded.
     */
    public final LocalStateManager makePersistentNoAssertGetStateManager(PersistenceCapable pc, boolean implicit) {
        LocalStateManager lsm;
        synchronized (pc) {
            lsm = getOrCreateStateManager(pc, true);
            // Only a state manager owned by this manager is moved to a new state.
            if (lsm != null && this == lsm.getLocalPersistenceManager()) {
                makePersistent(lsm, implicit);
            }
        }
        return lsm;
    }

    /**
     * Final because it is modifying sm in called private methods (state).
     */
    final void enterNewNestingLevel(LocalStateManager sm) {
        // Clean new or provisional states move to their tracked counterparts, so the nested level
        // can be rolled back. TRANSIENT is left alone.
        short state = sm.getState();
        // Each FRESH state moves to the NOTIFY state that writeFieldInTransaction treats as
        // needing a fresh snapshot. Example: PERSISTENT_DIRTY_FRESH becomes
        // PERSISTENT_DIRTY_NOTIFY; the next field write then takes a snapshot if restoreOnAbort is
        // set, marks the object for update and returns it to PERSISTENT_DIRTY_FRESH.
        switch (state) {
            case PERSISTENT_HOLLOW_DELETED_FRESH:
            case PERSISTENT_READ_DELETED_FRESH:
            case PERSISTENT_DELETED_FLUSHED:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_DELETED_FRESH:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_DELETED_FLUSHED:
            case HOLLOW:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_NON_TRANSACTIONAL:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_DIRTY_NOTIFY:
            case PERSISTENT_CLEAN:
            case TRANSIENT_CLEAN:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                break; // no state change
            case TRANSIENT:
                return;
            case PERSISTENT_NEW_FRESH:
                sm.setState(PERSISTENT_NEW_NOTIFY);
                makeTracked(sm, tracker);
                break;
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
                sm.setState(PERSISTENT_NEW_PROVISIONAL_NOTIFY);
                makeTracked(sm, tracker);
                break;
            case PERSISTENT_DIRTY_FRESH:
                sm.setState(PERSISTENT_DIRTY_NOTIFY);
                makeTracked(sm, tracker);
                break;
            case UNUSABLE:
                sm.errorUnusable();
                break;
            case TRANSIENT_DIRTY:
                // Transient transactional objects are tracked as well, so their changes in the
                // nested level can be undone through the snapshot taken on the next write.
                sm.setState(TRANSIENT_DIRTY_NOTIFY);
                makeTracked(sm, tracker);
                break;
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
                sm.setState(PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY);
                makeTracked(sm, tracker);
                break;
            default:
                throw bindingSupport().illegalStateChange(sm, "").Throw();
        }
    }

    /**
     * Lets other classes reach the same collector that implicit makePersistent calls use.
     */
    final InsertedObjectsCollector getProvisionalPersistenceCollector() {
        return reachabilityCollector;
    }

    /**
     * The collector walks the objects reachable from sm and makes the transient ones provisionally
     * persistent.
     */
    private final void makeReachableProvisionallyPersistent(LocalStateManager sm) {
        reachabilityCollector.collect(sm);
    }

    /**
     * Returns true only when a state change happened; a state manager owned by another manager,
     * accepted only in the read-only case, yields false without any change.
     */
    public final boolean makePersistent(PersistenceCapable pc, boolean implicit) {
        LocalStateManager sm = getOrCreateStateManager(pc, true);
        if (sm != null && this == sm.getLocalPersistenceManager())
            return makePersistent(sm, implicit);

        return false;
    }


    final boolean makePersistent(LocalStateManager sm, boolean implicit) {
        short state = sm.getState();
        LocalTransaction transaction;
        boolean result = false;

        // Already persistent states, including the deleted ones, are left alone and return false.
        // The provisional pending and flushed states are only promoted to their definite
        // counterparts, since they are already bound and queued.
        switch (state) {
            case PERSISTENT_HOLLOW_DELETED_FRESH:
            case PERSISTENT_READ_DELETED_FRESH:
            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_DELETED_PENDING:
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_DELETED_FLUSHED:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_DELETED_FRESH:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_DELETED_PENDING:
            case HOLLOW:
            case PERSISTENT_NON_TRANSACTIONAL:
            case PERSISTENT_DIRTY_FRESH:
            case PERSISTENT_DIRTY_PENDING:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_DIRTY_NOTIFY:
            case PERSISTENT_CLEAN:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                break; // no state change

            case TRANSIENT:
            // An unflushed provisional object and the new-and-deleted flushed states take the same
            // full path as a transient object: they are bound and queued for insert again.
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_DELETED_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            case PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED:
            case TRANSIENT_CLEAN:
            case TRANSIENT_DIRTY:
                // New objects start in PERSISTENT_NEW_NOTIFY and are tracked when new bound objects
                // must be restored on abort, else in PERSISTENT_NEW_FRESH. They are then bound,
                // queued for insert and registered. An implicit call also provisionally persists
                // every object reachable from it.
                transaction = currentTxn;

                if (transaction.getRestoreNewBoundObjectsOnAbort()) {
                    sm.setState(PERSISTENT_NEW_NOTIFY);
                    makeTracked(sm, tracker);
                } else {
                    sm.setState(PERSISTENT_NEW_FRESH);
                }

                // Binding, queuing for insert and registering happen in this order; register also
                // fires the activated event with its flag set to true.
                transaction.bind(sm);        // add object to global tx list
                transaction.getBookkeeper().markForInsert(sm); // add object to pending inserts of tx's bookkeeper
                register(sm);
                // Only implicit calls, which is what every public entry point passes, spread
                // persistence to the reachable objects.
                if (implicit) {
                    makeReachableProvisionallyPersistent(sm);
                }
                result = true;
                break;

            // The provisional insert becomes definite without any new bookkeeping, as it is
            // already pending.
            case PERSISTENT_NEW_PROVISIONAL_PENDING:
                sm.setState(PERSISTENT_NEW_PENDING);
                result = true;
                break;

            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
                sm.setState(PERSISTENT_NEW_FLUSHED);
                result = true;
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            default:
                throw bindingSupport().illegalStateChange(sm, "makePersistent").Throw();
        }
        return result;
    }


    /*========================================== public : special ======*/

    /**
     * Make a local transient instance persistent provisionally.
     *
     * @return boolean indicating whether some modifications had to be made
     */
    public final boolean makeProvisionallyPersistent(PersistenceCapable pc) {
        // Same shape as makePersistent(PersistenceCapable, boolean); returns false for a state
        // manager owned by another manager.
        LocalStateManager sm = getOrCreateStateManager(pc, true);
        if (sm != null && this == sm.getLocalPersistenceManager())
            return makeProvisionallyPersistent(sm);

        return false;
    }


    /**
     * Provisionally make persistent.
     */

    final boolean makeProvisionallyPersistent(LocalStateManager sm) {
        // The result tells the collector, through visitFCO, whether this call made the object
        // provisional; objects that are already persistent in any form return false without any
        // transaction check.
        short state = sm.getState();
        boolean result = false;
        LocalTransaction transaction;

        switch (state) {
            case PERSISTENT_HOLLOW_DELETED_FRESH:
            case PERSISTENT_READ_DELETED_FRESH:
            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_DELETED_PENDING:
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_DELETED_FLUSHED:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_DELETED_FRESH:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_DELETED_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_DELETED_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_PENDING:
            case HOLLOW:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_NON_TRANSACTIONAL:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            case PERSISTENT_DIRTY_FRESH:
            case PERSISTENT_DIRTY_PENDING:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_DIRTY_NOTIFY:
            case PERSISTENT_CLEAN:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                break;

            case TRANSIENT:
            case TRANSIENT_CLEAN:
            case TRANSIENT_DIRTY:
                transaction = currentTxn;
                // Only the transient states reach this assertion, so provisional persistence of a
                // transient object needs an active transaction.
                assertTransactionActive();
                // Provisional objects use PERSISTENT_NEW_PROVISIONAL_NOTIFY (tracked) or
                // PERSISTENT_NEW_PROVISIONAL_FRESH in place of PERSISTENT_NEW_NOTIFY or
                // PERSISTENT_NEW_FRESH, and go to the provisional insert queue.
                if (transaction.getRestoreNewBoundObjectsOnAbort()) {
                    sm.setState(PERSISTENT_NEW_PROVISIONAL_NOTIFY);
                    makeTracked(sm, tracker);
                } else {
                    sm.setState(PERSISTENT_NEW_PROVISIONAL_FRESH);
                }
                // Unlike makePersistent, the object goes to the provisional insert queue and the
                // reachable objects are not walked from here.
                transaction.bind(sm);

                transaction.getBookkeeper().markForProvisionalInsert(sm); // add sm to pending inserts of tx bookkeeper
                register(sm);
                result = true;
                break;

            case UNUSABLE:
                sm.errorUnusable("reachable from persistent object.");
                break;

            default:
                throw bindingSupport().illegalStateChange(sm, "make provisionally persistent").Throw();
        }
        return result;
    }

    /**
     * Decide whether to undo a provisional insert or to finalize it
     */
    final void flushOrUndoProvisional(LocalStateManager sm) throws ConstraintViolation {
        // A provisional insert that survived is kept (PERSISTENT_NEW_PENDING goes to
        // PERSISTENT_NEW_FLUSHED; PERSISTENT_NEW_PROVISIONAL_PENDING and _FLUSHED are deleted),
        // while PERSISTENT_NEW_PROVISIONAL_FRESH and _NOTIFY are rolled back and
        // PERSISTENT_NEW_DELETED_FRESH becomes transient again.
        short state = sm.getState();
        // Runs per object when provisional inserts are decided; ConstraintViolation from
        // deletePersistent propagates to the caller.
        PersistenceCapable pc = sm.getPersistenceCapable();

        switch (state) {
            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_DELETED_PENDING:
            case PERSISTENT_NEW_FLUSHED_DELETED_PENDING:
            case PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED:
                break;

            case PERSISTENT_NEW_PENDING: {
                // Both flags come from the transaction. Example: inside a checkpoint with
                // downgrading requested, makeFlushedNew sets a READ lock; inside a checkpoint
                // without it, a WRITE lock; outside a checkpoint downgradeLocks is false because
                // of the && and the lock is left alone.
                boolean insideCheckpoint = (currentTxn.getFlags() & TransactionFlags.MASK_INSIDE_CHECKPOINT) != 0;
                boolean downgradeLocks = insideCheckpoint && (currentTxn.getFlags() & TransactionFlags.MASK_DOWNGRADE_LOCKS_ON_CHECKPOINT) != 0;
                sm.setState(PERSISTENT_NEW_FLUSHED);
                makeFlushedNew(sm, insideCheckpoint, downgradeLocks);
                break;
            }

            case PERSISTENT_NEW_DELETED_FRESH:
                sm.setState(TRANSIENT);
                eventSink.fireDeactivated(this, pc);
                break;

            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
                // An unflushed provisional object is undone as on rollback: the cache entry is
                // dropped, the snapshot restored or the state set to TRANSIENT, and the state
                // manager deactivated.
                rollbackTransaction(sm);
                break;

            case PERSISTENT_NEW_PROVISIONAL_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
                // A provisional object that already reached the store is deleted there, which runs
                // the preDelete callback and ends in PERSISTENT_NEW_FLUSHED_DELETED_FRESH with a
                // pending delete.
                deletePersistent(sm);
                break;

            case UNUSABLE:
                sm.errorUnusable("formerly reachable from persistent object");
                break;

            default:
                throw bindingSupport().illegalStateChange(sm,
                        "Flush or undo provisional makePersistent.").Throw();
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#makePersistentAll(Object[])
     */
    public final void makePersistentAll(Object[] sc) {
        // sc must not be null; null elements are skipped, and each element is locked and made
        // persistent on its own, so a failure stops the loop with the earlier elements already
        // persistent.
        assertTransactionActive();

        for (int i = 0; i < sc.length; i++) {
            if (sc[i] != null)
                makePersistentNoAssert(sc[i], true);
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#makePersistentAll(Collection)
     */
    public final void makePersistentAll(Collection col) {
        // col must not be null; null elements are skipped and each element is processed with
        // implicit set to true.
        assertTransactionActive();
        for (Iterator i = col.iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o != null)
                makePersistentNoAssert(o, true);
        }
    }

    /*========================================== public : Transaction ==*/

    /**
     * @see javax.jdo.PersistenceManager#deletePersistent(Object)
     */
    public final void deletePersistent(Object sc) {
        // The assertion comes before the null check, so deleting null still needs an active
        // transaction.
        assertTransactionActive();
        deletePersistentNoAssert(sc);
    }

    // Implements: deletePersistent
    private void deletePersistentNoAssert(Object sc) {
        if (sc == null) return;

        PersistenceCapable pc = null;
        // Objects that are not persistence capable are handled in the catch: blobs are deleted
        // through the binding, everything else is rejected.
        try {
            pc = (PersistenceCapable) sc;
        } catch (ClassCastException ex) {
            // A blob has no state manager, so it bypasses the state machine entirely.
            if (bindingSupport().isBlob(sc)) {
                bindingSupport_.deleteBlob(sc);
                return;
            } else {
                throw bindingSupport().objectNotPersistent(sc).Throw();
            }
        }

        // Finds whatever state manager the instance reports to this manager; it may manage a
        // different instance, which the next check handles.
        LocalStateManager sm = getLocalStateManager(pc);
        if (sm != null) {
            // When the state manager reports a different instance, nothing is deleted.
            if (sm.getPersistenceCapable() != pc) return; // fail silently
            assertPersManager(sm);
            try {
                deletePersistent(sm);
            } catch (ConstraintViolation err) {
                // A ConstraintViolation thrown by the user's preDelete callback is turned into a
                // runtime error carrying its reason.
                throw bindingSupport_.runtime("ConstraintViolation in preDelete", err.getReason()).Throw();
            }
        }
        else throw bindingSupport().objectIsTransient(pc).Throw();
    }


    /**
     * When MASK_SUPPRESS_DELETE_CALLBACKS is set only the user preDelete callback is skipped; the
     * callers still fire the preDelete event on the sink.
     */
    private final void callPredelete(PersistenceCapable pc) throws ConstraintViolation {
        int flags = currentTxn.getFlags();
        if ((flags & TransactionFlags.MASK_SUPPRESS_DELETE_CALLBACKS) == 0) {
            bindingSupport().preDelete(pc);
        }
    }

    private final void deletePersistent(LocalStateManager sm) throws ConstraintViolation {
        PersistenceCapable pc = sm.getPersistenceCapable();
        switch (sm.getState()) {
            // Already deleted states are a no-op, so deleting the same object twice in a
            // transaction is harmless.
            case PERSISTENT_HOLLOW_DELETED_FRESH:
            case PERSISTENT_READ_DELETED_FRESH:
            case PERSISTENT_DELETED_PENDING:
            case PERSISTENT_DELETED_FLUSHED:
            case PERSISTENT_NEW_DELETED_FRESH:
            case PERSISTENT_NEW_DELETED_PENDING:
            case PERSISTENT_NEW_DELETED_FLUSHED:
                break; // no state change, not applicable

            // Never-written new objects are not queued for delete; makePending later turns
            // PERSISTENT_NEW_DELETED_FRESH into PERSISTENT_NEW_DELETED_PENDING without touching
            // the bookkeeper.
            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
                callPredelete(pc);
                eventSink.firePreDelete(this, pc);

                sm.setState(PERSISTENT_NEW_DELETED_FRESH);
                break;

            // These objects were already handed to the store, so besides the state change they are
            // queued for delete.
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                callPredelete(pc);
                eventSink.firePreDelete(this, pc);

                sm.setState(PERSISTENT_NEW_FLUSHED_DELETED_FRESH);
                currentTxn.getBookkeeper().markForDelete(sm);
                break;

            case HOLLOW:
                // the lock has to be acquired because the object is located and read
                currentTxn.deleteLock(sm);
                callPredelete(pc);
                eventSink.firePreDelete(this, pc);

                sm.setState(PERSISTENT_HOLLOW_DELETED_FRESH);
                currentTxn.getBookkeeper().markForDelete(sm);
                break;

            case PERSISTENT_NON_TRANSACTIONAL:
                currentTxn.deleteLock(sm);
                callPredelete(pc);
                eventSink.firePreDelete(this, pc);

                sm.setState(PERSISTENT_HOLLOW_DELETED_FRESH);
                currentTxn.getBookkeeper().markForDelete(sm);
                break;

            // Unlike HOLLOW and PERSISTENT_NON_TRANSACTIONAL, these states end in
            // PERSISTENT_READ_DELETED_FRESH and not PERSISTENT_HOLLOW_DELETED_FRESH.
            case PERSISTENT_DIRTY_FRESH:
            case PERSISTENT_DIRTY_PENDING:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_DIRTY_NOTIFY:
            case PERSISTENT_CLEAN:
                // The delete lock is taken before the callback; if preDelete throws
                // ConstraintViolation, the state is unchanged because setState comes afterwards.
                currentTxn.deleteLock(sm);
                callPredelete(pc);
                eventSink.firePreDelete(this, pc);

                sm.setState(PERSISTENT_READ_DELETED_FRESH);
                currentTxn.getBookkeeper().markForDelete(sm);
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;
            default:
                throw bindingSupport().notApplicableStateChange(sm, "deletePersistent").Throw();
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#deletePersistentAll(Object[])
     */
    public final void deletePersistentAll(Object[] sc) {
        // sc must not be null; each element goes through deletePersistentNoAssert, so null
        // elements are skipped and the first failure stops the loop with earlier deletes already
        // applied.
        assertTransactionActive();

        for (int i = 0; i < sc.length; i++) {
            deletePersistentNoAssert(sc[i]);
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#deletePersistentAll(Collection)
     */
    public final void deletePersistentAll(Collection col) {
        // col must not be null; elements are deleted in iteration order and the first failure
        // stops the loop.
        assertTransactionActive();
        for (Iterator i = col.iterator(); i.hasNext(); ) {
            Object o = i.next();
            deletePersistentNoAssert(o);
        }
    }

    /**
     * Make a persistent instance transient.
     * Null is ignored.
     */
    public final void makeTransient(Object sc) {
        // Needs only an open manager, not an active transaction.
        assertOpened();
        makeTransientNoAssert(sc);
    }

    /**
     * May be called outside of a transaction.
     */
    private void makeTransientNoAssert(Object sc) {
        if (sc == null) return;

        // An object without its own state manager is ignored silently, unlike deletePersistent,
        // which rejects it.
        LocalStateManager sm = getStateManagerForFCO(sc);
        if (sm == null) return;

        makeTransient(sm);
    }

    /**
     * Only clean or hollow objects can become transient; new, dirty and deleted states throw.
     */
    final void makeTransient(LocalStateManager sm) {
        short state = sm.getState();
        PersistenceCapable pc = sm.getPersistenceCapable();

        switch (state) {
            case TRANSIENT:
            case TRANSIENT_CLEAN:
            case TRANSIENT_DIRTY:
                break; // not applicable

            case HOLLOW:
            case PERSISTENT_NON_TRANSACTIONAL:
            case PERSISTENT_CLEAN:
                // The state is set to TRANSIENT before deactivate, because deactivate only drops
                // the state manager from the map and detaches it from the instance when it finds
                // TRANSIENT.
                sm.setState(TRANSIENT);
                eventSink.fireDeactivated(this, pc);
                deactivate(sm);
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            default:
                throw bindingSupport().illegalStateChange(sm, "makeTransient").Throw();
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#makeTransientAll(Object[])
     */
    public final void makeTransientAll(Object[] sc) {
        // sc must not be null; null elements and unmanaged objects are skipped by
        // makeTransientNoAssert.
        assertOpened();

        for (int i = 0; i < sc.length; i++)
            makeTransientNoAssert(sc[i]);
    }

    /**
     * @see javax.jdo.PersistenceManager#makeTransientAll(Collection)
     */
    public final void makeTransientAll(Collection col) {
        assertOpened();
        for (Iterator i = col.iterator(); i.hasNext(); ) {
            Object o = i.next();
            makeTransientNoAssert(o);
        }
    }


    /**
     * @see javax.jdo.PersistenceManager#makeTransactional(Object)
     */
    public final void makeTransactional(Object sc) {
        // A null argument returns before the transaction check.
        if (sc == null) return;
        assertTransactionActive();
        makeTransactionalNoAssert(sc);
    }

    /**
     * Does not assert.
     */
    private void makeTransactionalNoAssert(Object sc) {
        // forWrite is false, so a state manager of another manager is rejected unless it is
        // TRANSIENT; a transient instance without one gets a new state manager here.
        makeTransactional(getOrCreateStateManager(cast2persistent(sc), false));
    }

    /**
     * A transient instance becomes TRANSIENT_CLEAN. PERSISTENT_NON_TRANSACTIONAL is read first and
     * ends in PERSISTENT_CLEAN. Every other state is rejected.
     */
    private void makeTransactional(LocalStateManager sm) {
        short state = sm.getState();
        sm.getPersistenceCapable();
        switch (state) {
            case TRANSIENT:
                sm.setState(TRANSIENT_CLEAN);
                break;

            case PERSISTENT_NON_TRANSACTIONAL:
                // In a pessimistic transaction the read takes the lock and already yields
                // PERSISTENT_CLEAN; in an optimistic one readInsideTxn does nothing for this
                // state, and the next line sets PERSISTENT_CLEAN either way.
                readInsideTxn(sm);
                sm.setState(PERSISTENT_CLEAN);
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            default:
                throw bindingSupport().illegalStateChange(sm, "makeTransactional").Throw();
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#makeTransactionalAll(Object[])
     */
    public final void makeTransactionalAll(Object[] sc) {
        // The assertion comes before the null check, so a null array still needs an active
        // transaction.
        assertTransactionActive();
        if (sc == null) return;
        for (int i = 0; i < sc.length; i++)
            makeTransactionalNoAssert(sc[i]);
    }

    /**
     * @see javax.jdo.PersistenceManager#makeTransactionalAll(Collection)
     */
    public final void makeTransactionalAll(Collection col) {
        assertTransactionActive();
        for (Iterator i = col.iterator(); i.hasNext(); ) {
            Object o = i.next();
            makeTransactionalNoAssert(o);
        }
    }


    /**
     * @see javax.jdo.PersistenceManager#makeNontransactional(Object)
     */
    public final void makeNontransactional(Object sc) {
        // The transaction is asserted first; null and unmanaged objects are then ignored.
        assertTransactionActive();
        if (sc == null) return;

        LocalStateManager sm = getStateManagerForFCO(sc);
        if (sm == null) return;

        makeNontransactional(sm);
    }

    final void makeNontransactional(LocalStateManager sm) {
        short state = sm.getState();
        PersistenceCapable pc = sm.getPersistenceCapable();

        // New objects cannot become nontransactional; HOLLOW and PERSISTENT_NON_TRANSACTIONAL are
        // already there; PERSISTENT_CLEAN keeps its values.
        switch (state) {
            case TRANSIENT:
            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                throw bindingSupport().notApplicableStateChange(sm, "makeNontransactional").Throw();

            case HOLLOW:
            case PERSISTENT_NON_TRANSACTIONAL:
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            case PERSISTENT_CLEAN:
                sm.setState(PERSISTENT_NON_TRANSACTIONAL);
                break;

            // The deactivated event is fired, but deactivate is not called, so the state manager
            // stays attached.
            case TRANSIENT_CLEAN:
                sm.setState(TRANSIENT);
                eventSink.fireDeactivated(this, pc);
                break;

            default: // any other state
                throw bindingSupport().illegalStateChange(sm, "makeNontransactional").Throw();
        }
    }

    /**
     * @see javax.jdo.PersistenceManager#makeNontransactionalAll(Object[])
     */
    public final void makeNontransactionalAll(Object[] sc) {
        // Although only an open manager is checked here, each element goes through
        // makeNontransactional(Object), which asserts an active transaction.
        assertOpened();
        if (sc == null)
            return;

        for (int i = 0; i < sc.length; i++)
            makeNontransactional(sc[i]);
    }

    /**
     * @see javax.jdo.PersistenceManager#makeNontransactionalAll(Collection)
     */
    public final void makeNontransactionalAll(Collection col) {
        assertOpened();
        for (Iterator i = col.iterator(); i.hasNext(); ) {
            Object o = i.next();
            makeNontransactional(o);
        }
    }


    /**
     * @see javax.jdo.PersistenceManager#retrieve(Object)
     */
    public final void retrieve(Object sc) {
        // Allowed while the transaction is active or finishing, as reported by
        // isActiveOrFinishing.
        if (sc == null) return;
        assertTransactionActiveOrFinishing();
        retrieveNoAssert(sc);
    }

    /**
     * A non-persistence-capable argument is rejected by the cast; an unmanaged instance gives a
     * null state manager, which readInsideTxn ignores.
     */
    protected void retrieveNoAssert(Object sc) {
        if (sc == null) return;
        LocalStateManager sm = getLocalStateManager(sc);
        readInsideTxn(sm);
    }


    /**
     * @see javax.jdo.PersistenceManager#retrieveAll(Collection)
     */
    public void retrieveAll(Collection col) {
        // A null collection returns before any open or transaction check.
        if (col == null) return;
        retrieveAll(col.iterator());
    }

    /**
     * @see javax.jdo.PersistenceManager#retrieveAll(Collection,boolean)
     */
    public void retrieveAll(Collection col, boolean useFetchPlan) {
        // The fetch-plan flag is ignored; the collection is retrieved exactly as without it.
        retrieveAll(col);
    }

    /**
     * @see javax.jdo.PersistenceManager#retrieveAll(Object[])
     */
    public void retrieveAll(Object[] sc) {
        if (sc == null) return;
        // A null array returns before any check; otherwise the array is walked through an
        // ArrayIterator.
        retrieveAll(new ArrayIterator(sc));
    }

    /**
     * @see javax.jdo.PersistenceManager#retrieveAll(Object[],boolean)
     */
    public void retrieveAll(Object[] sc, boolean useFetchPlan) {
        retrieveAll(sc);
    }

    /**
     * State managers are collected first, skipping non-persistence-capable and unmanaged elements,
     * and then read in one pass so readAll can batch backend reads.
     */
    private final void retrieveAll(Iterator iterator) {
        synchronized (syncObject) {
            assertTransactionActiveOrFinishing();
            readAll(getStateManagers(iterator));
        }
    }

        /*========================================== public : user obj =====*/

    /**
     * Set the optional user object. This may be retrieve at any time
     * with {@link #getUserObject()}.
     */
    public final void setUserObject(Object obj) {
        // Rejected on a closed manager; the value is stored without any copy or check.
        assertOpened();
        this.myUserObject = obj;
    }

    /**
     * Get the optional user object set by the last call to {@link
     * #setUserObject(Object)} on this PM. Default is null.
     */

    public final Object getUserObject() {
        assertOpened();
        return myUserObject;
    }


    /*========================================== public : other ========*/

    /**
     * @see javax.jdo.PersistenceManager#getPersistenceManagerFactory()
     */
    public PersistenceManagerFactory getPersistenceManagerFactory() {
        // Asserts an open manager, whereas getLocalPersistenceManagerFactory returns the same
        // factory without that check.
        assertOpened();
        return myPersistenceManagerFactory;
    }

    public final LocalPersManagerFactory getLocalPersistenceManagerFactory() {
        return myPersistenceManagerFactory;
    }

    /**
     * @see javax.jdo.PersistenceManager#getObjectIdClass(Class)
     */

    public final Class getObjectIdClass(Class cls) {
        // Any non-null class gives LookupReference.
        if (cls == null) {
            return null;
        }
        // there is no dedicated object id class, so LookupReference is returned
        return LookupReference.class;
    }


    /**
     * @see javax.jdo.PersistenceManager#setMultithreaded(boolean)
     */
    public final void setMultithreaded(boolean b) {
        // Unlike the getter, this setter works on a closed manager too.
        this.multithreaded = b;
    }

    /**
     * @see javax.jdo.PersistenceManager#getMultithreaded()
     */
    public final boolean getMultithreaded() {
        assertOpened();
        return multithreaded;
    }

    /**
     * @see javax.jdo.PersistenceManager#setIgnoreCache(boolean)
     */
    public final void setIgnoreCache(boolean b) {
        // Existing queries keep the value they were given when they were created.
        assertOpened();
        ignoreCache = b;
    }

    /**
     * @see javax.jdo.PersistenceManager#getIgnoreCache()
     */
    public final boolean getIgnoreCache() {
        assertOpened();
        return ignoreCache;
    }


    /*========================================== Txn callbacks =========*/

    final void commitTransaction(LocalStateManager sm) {
        // The snapshot is dropped for every state before the switch, so nothing taken during the
        // transaction survives its commit.
        sm.forgetSnapshot();

        PersistenceCapable oid = sm.getPersistenceCapable();
        short state = sm.getState();

        // Flushed new, flushed dirty and clean objects end through finishTransaction in HOLLOW or
        // PERSISTENT_NON_TRANSACTIONAL depending on retainValues; deleted objects become TRANSIENT
        // and are detached; TRANSIENT_DIRTY falls back to TRANSIENT_CLEAN.
        switch (state) {
            case TRANSIENT:
            case HOLLOW:
            case PERSISTENT_NON_TRANSACTIONAL:
            case TRANSIENT_CLEAN:
                break;

            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
                finishTransaction(sm, PersistentObjectEvent.TRANSACTION_COMMIT);
                // The last argument is true for the new-object states here and false for
                // PERSISTENT_DIRTY_FLUSHED below.
                eventSink.firePostWrite(this, oid, false, true);
                break;

            case PERSISTENT_DELETED_FLUSHED:
                sm.setState(TRANSIENT);
                eventSink.firePostDelete(this, oid, false);
                eventSink.fireDeactivated(this, oid);
                deactivate(sm);
                // Field values are wiped only when retainValues is off and MASK_CLEAR_OBJECTS is
                // set; otherwise the detached instance keeps them.
                if (!currentTxn.getRetainValues()
                        && ((currentTxn.getFlags() & TransactionFlags.MASK_CLEAR_OBJECTS) != 0)) {
                    clearObject(sm, clearer);
                }
                break;

            // These objects were created and deleted in the same transaction, so only the
            // deactivated event fires, with no postDelete event.
            case PERSISTENT_NEW_DELETED_FRESH:
            case PERSISTENT_NEW_DELETED_PENDING:
            case PERSISTENT_NEW_DELETED_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED:
                sm.setState(TRANSIENT);
                eventSink.fireDeactivated(this, oid);
                deactivate(sm);
                if (!currentTxn.getRetainValues()
                        && ((currentTxn.getFlags() & TransactionFlags.MASK_CLEAR_OBJECTS) != 0)) {
                    clearObject(sm, clearer);
                }
                break;

            case PERSISTENT_DIRTY_FLUSHED:
                finishTransaction(sm, PersistentObjectEvent.TRANSACTION_COMMIT);
                eventSink.firePostWrite(this, oid, false, false);
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            case PERSISTENT_CLEAN:
                finishTransaction(sm, PersistentObjectEvent.TRANSACTION_COMMIT);
                break;

            case TRANSIENT_DIRTY:
                sm.setState(TRANSIENT_CLEAN);
                break;

            default:
                throw bindingSupport().illegalStateChange(sm, "commit transaction").Throw();
        }
    }

    /**
     * Unlike commit, no snapshot is discarded and written objects stay transactional, so a later
     * rollback still sees them. Example: PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED goes back to
     * PERSISTENT_NEW_FLUSHED, which rollbackTransaction still treats as new and turns TRANSIENT
     * when no snapshot is restored.
     */
    final void checkpointTransaction(LocalStateManager sm) {
        PersistenceCapable oid = sm.getPersistenceCapable();
        short state = sm.getState();

        switch (state) {
            case TRANSIENT:
            case HOLLOW:
            case PERSISTENT_NON_TRANSACTIONAL:
            case PERSISTENT_CLEAN:
            case TRANSIENT_CLEAN:
                break;

            case PERSISTENT_DELETED_FLUSHED:
                sm.setState(TRANSIENT);
                eventSink.firePostDelete(this, oid, false);
                eventSink.fireDeactivated(this, oid);
                deactivate(sm);
                if (!currentTxn.getRetainValues()
                        && ((currentTxn.getFlags() & TransactionFlags.MASK_CLEAR_OBJECTS) != 0)) {
                    clearObject(sm, clearer);
                }
                break;

            // A flushed new object becomes an ordinary clean persistent object once the checkpoint
            // is written.
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
                sm.setState(PERSISTENT_CLEAN);
                eventSink.firePostWrite(this, oid, false, true);
                break;

            case PERSISTENT_NEW_DELETED_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED:
                sm.setState(TRANSIENT);
                eventSink.fireDeactivated(this, oid);
                deactivate(sm);
                if (!currentTxn.getRetainValues()
                        && ((currentTxn.getFlags() & TransactionFlags.MASK_CLEAR_OBJECTS) != 0)) {
                    clearObject(sm, clearer);
                }
                break;

            case TRANSIENT_DIRTY_NOTIFY:
            case TRANSIENT_DIRTY:
                sm.setState(TRANSIENT_CLEAN);
                break;

            case PERSISTENT_DIRTY_FLUSHED:
                sm.setState(PERSISTENT_CLEAN);
                eventSink.firePostWrite(this, oid, false, false);
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            // No postWrite event is fired for this state.
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
                sm.setState(PERSISTENT_NEW_FLUSHED);
                break;

            default:
                throw bindingSupport().illegalStateChange(sm, "checkpoint transaction").Throw();
        }
    }

    /**
     * Only flushed states are accepted and every other state throws, so each object must have
     * passed through makePending and makeFlushed before this call.
     */
    final void flushTransaction(LocalStateManager sm) {
        sm.getPersistenceCapable();
        short state = sm.getState();
        switch (state) {
            case PERSISTENT_DELETED_FLUSHED:
            case PERSISTENT_NEW_DELETED_FLUSHED:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
                break;

            // Flushed new objects are tracked so later field changes are noticed.
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
                makeTracked(sm, tracker);
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            default:
                throw bindingSupport().illegalStateChange(sm, "flush transaction").Throw();
        }
    }

    /* -------------- helper methods for above four -------------- */


    private void finishTransaction(LocalStateManager sm, int flags) {
        // Locks are released first, whatever the outcome.
        PersistenceCapable oid = sm.getPersistenceCapable();
        currentTxn.release(sm);

        // values are restored only on abort
        boolean restoreValues = ((currentTxn.getRestoreOnAbort()
                || currentTxn.getRestoreNewBoundObjectsOnAbort())
                && (flags == PersistentObjectEvent.TRANSACTION_ABORT));

        // Example: on abort with restoreOnAbort set, the snapshot is restored and the object ends
        // in PERSISTENT_NON_TRANSACTIONAL even without retainValues; on commit with retainValues
        // off, the fields are cleared and it ends HOLLOW.
        if (restoreValues) sm.restoreSnapshot();

        // Without retainValues and without a restore, the fields are reset and the object ends in
        // HOLLOW with no snapshot. Otherwise it stays in PERSISTENT_NON_TRANSACTIONAL holding its
        // values.
        if (!currentTxn.getRetainValues() && !(restoreValues)) {
            clearObject(sm, clearer);
            eventSink.fireDeactivated(this, oid);
            sm.setState(HOLLOW);
            sm.forgetSnapshot();
        } else sm.setState(PERSISTENT_NON_TRANSACTIONAL);
    }

    /**
     * Deleted and written dirty objects lose their cache entry and are finished as aborted; new
     * objects lose their cache entry and are restored or become TRANSIENT and detached;
     * PERSISTENT_DIRTY_FRESH and PERSISTENT_CLEAN are finished without touching the cache.
     */
    final void rollbackTransaction(LocalStateManager sm) {
        short state = sm.getState();

        switch (state) {
            case PERSISTENT_HOLLOW_DELETED_FRESH:
            case PERSISTENT_READ_DELETED_FRESH:
            case PERSISTENT_DELETED_PENDING:
            case PERSISTENT_DELETED_FLUSHED:
            case PERSISTENT_DIRTY_PENDING:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_DIRTY_NOTIFY:
                // The cache entry is dropped before the values are restored or cleared, so the
                // cache no longer holds this object after the abort.
                cacheDelete(sm);
                finishTransaction(sm, PersistentObjectEvent.TRANSACTION_ABORT);
                break;

            case TRANSIENT:
            case HOLLOW:
            case PERSISTENT_NON_TRANSACTIONAL:
            case TRANSIENT_CLEAN:
                break;

            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_DELETED_FRESH:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_DELETED_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_DELETED_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            case PERSISTENT_NEW_FLUSHED_DELETED_FRESH:
            case PERSISTENT_NEW_FLUSHED_DELETED_PENDING:
            case PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                cacheDelete(sm);
                // When no snapshot is restored, the object goes back to TRANSIENT and is
                // detached.
                if (!sm.restoreSnapshot()) sm.setState(TRANSIENT);
                // When a snapshot was restored the state is whatever restoreSnapshot set, and
                // deactivate then only releases the object, dropping and detaching it only if the
                // state is TRANSIENT.
                deactivate(sm);
                break;

            case TRANSIENT_DIRTY_NOTIFY:
            case TRANSIENT_DIRTY:
                // Transient transactional objects keep their state manager; without a snapshot
                // they simply become clean again.
                if (!sm.restoreSnapshot()) sm.setState(TRANSIENT_CLEAN);
                break;

            case PERSISTENT_DIRTY_FRESH:
                finishTransaction(sm, PersistentObjectEvent.TRANSACTION_ABORT);
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            case PERSISTENT_CLEAN:
                finishTransaction(sm, PersistentObjectEvent.TRANSACTION_ABORT);
                break;

            default:
                // The cache entry is dropped even for an unknown state, before the error is
                // thrown.
                cacheDelete(sm);
                throw bindingSupport().illegalStateChange(sm, "rollback transaction").Throw();
        }
    }

    /**
     * Restore previous values of object.
     */
    final void rollbackNestingLevel(LocalStateManager sm) {
        // Unlike rollbackTransaction, nothing here releases locks, touches the cache or
        // deactivates, so a new object that goes TRANSIENT stays in the map and keeps its state
        // manager.
        short state = sm.getState();
        PersistenceCapable oid = sm.getPersistenceCapable();
        switch (state) {
            case PERSISTENT_HOLLOW_DELETED_FRESH:
            case PERSISTENT_READ_DELETED_FRESH:
            case PERSISTENT_DELETED_PENDING:
            case PERSISTENT_DELETED_FLUSHED:
            case PERSISTENT_DIRTY_FRESH:
            case PERSISTENT_DIRTY_PENDING:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_DIRTY_NOTIFY:
            case PERSISTENT_CLEAN:
                // Without a snapshot, retainValues decides between keeping the values
                // (PERSISTENT_NON_TRANSACTIONAL) and HOLLOW.
                if (!sm.restoreSnapshot()) {
                    if (currentTxn.getRetainValues()) {
                        sm.setState(PERSISTENT_NON_TRANSACTIONAL);
                    } else {
                        eventSink.fireDeactivated(this, oid);
                        sm.setState(HOLLOW);
                    }
                }
                break;

            case TRANSIENT:
            case HOLLOW:
            case PERSISTENT_NON_TRANSACTIONAL:
            case TRANSIENT_CLEAN:
                break;

            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_DELETED_FRESH:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_DELETED_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_DELETED_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            case PERSISTENT_NEW_FLUSHED_DELETED_FRESH:
            case PERSISTENT_NEW_FLUSHED_DELETED_PENDING:
            case PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                // A new object with no snapshot for this level becomes TRANSIENT and fires a
                // deactivated event.
                if (!sm.restoreSnapshot()) {
                    sm.setState(TRANSIENT);
                    eventSink.fireDeactivated(this, oid);
                }
                break;

            case TRANSIENT_DIRTY_NOTIFY:
            case TRANSIENT_DIRTY:
                if (!sm.restoreSnapshot()) {
                    sm.setState(TRANSIENT_CLEAN);
                }
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;


            default:
                throw bindingSupport().illegalStateChange(sm, "rollback nesting level").Throw();
        }
    }

       /*===================================== public : locking methods ===*/

    final void read(LocalStateManager sm) {
        // The choice depends on the transaction being active or finishing; a missing transaction
        // always takes the outside path.
        if (currentTxn != null && currentTxn.isActiveOrFinishing())
            readInsideTxn(sm);
        else
            readOutsideTxn(sm);
    }

    /**
     * Reading in PERSISTENT_HOLLOW_DELETED_FRESH or PERSISTENT_READ_DELETED_FRESH is only allowed
     * when MASK_READ_AFTER_DELETE is set; PERSISTENT_HOLLOW_DELETED_FRESH is then read into
     * PERSISTENT_READ_DELETED_FRESH.
     */
    public final void readInsideTxn(LocalStateManager sm) {
        if (sm == null) return;
        short state = sm.getState();
        switch (state) {
            case PERSISTENT_HOLLOW_DELETED_FRESH:
                if ((currentTxn.getFlags() & TransactionFlags.MASK_READ_AFTER_DELETE) == 0) {
                    throw bindingSupport().illegalStateChange(sm, "read (pessimistic)").Throw();
                }
                doReadInsideTxn(sm, PERSISTENT_READ_DELETED_FRESH);
                break;

            // These states already hold their values, or are transient, so no read is needed.
            case TRANSIENT:
            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_PROVISIONAL_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            case PERSISTENT_DIRTY_FRESH:
            case PERSISTENT_DIRTY_PENDING:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_DIRTY_NOTIFY:
            case PERSISTENT_CLEAN:
            case TRANSIENT_CLEAN:
            case TRANSIENT_DIRTY:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                break;// ignored

            // Already read after deletion; the flag only decides whether access is allowed, with
            // no reload.
            case PERSISTENT_READ_DELETED_FRESH:
            case PERSISTENT_NEW_FLUSHED_DELETED_FRESH:
                if ((currentTxn.getFlags() & TransactionFlags.MASK_READ_AFTER_DELETE) == 0) {
                    throw bindingSupport().illegalStateChange(sm, "read (pessimistic)").Throw();
                }
                break;

            case HOLLOW:
                // Example: in an optimistic transaction a HOLLOW object is loaded into
                // PERSISTENT_NON_TRANSACTIONAL, in a pessimistic one into PERSISTENT_CLEAN.
                doReadInsideTxn(sm, currentTxn.getOptimistic() ? PERSISTENT_NON_TRANSACTIONAL : PERSISTENT_CLEAN);
                break;

            case PERSISTENT_NON_TRANSACTIONAL:
                // optimistic transactions don't need to request a read lock again
                if (currentTxn.getOptimistic()) {
                    break;
                }
                // This point is reached only in a pessimistic transaction, so the next state is
                // PERSISTENT_CLEAN.
                doReadInsideTxn(sm, currentTxn.getOptimistic() ? PERSISTENT_NON_TRANSACTIONAL : PERSISTENT_CLEAN);
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            default:
                throw bindingSupport().illegalStateChange(sm, "read (pessimistic)").Throw();
        }
    }

    /**
     * checkReadInsideTxn for optimized arrayreads
     */
    public final boolean checkReadInsideTxn(LocalStateManager sm) {

        // True means the object must still come from the backend and may join an array read. This
        // holds for PERSISTENT_HOLLOW_DELETED_FRESH, HOLLOW and PERSISTENT_NON_TRANSACTIONAL when
        // no usable cache entry exists.
        switch (sm.getState()) {
            // The MASK_READ_AFTER_DELETE check that readInsideTxn makes for this state is not made
            // here.
            case PERSISTENT_HOLLOW_DELETED_FRESH:
                return !isCached(sm);
            case TRANSIENT:
            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_PROVISIONAL_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            case PERSISTENT_DIRTY_FRESH:
            case PERSISTENT_DIRTY_PENDING:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_DIRTY_NOTIFY:
            case PERSISTENT_CLEAN:
            case TRANSIENT_CLEAN:
            case TRANSIENT_DIRTY:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                return false;// ignored
            // Returning false sends this state through readInsideTxn in readAll, which checks
            // MASK_READ_AFTER_DELETE.
            case PERSISTENT_READ_DELETED_FRESH:
                return false;
            case HOLLOW:
            case PERSISTENT_NON_TRANSACTIONAL:
                return !isCached(sm);
            // Returning false routes an unusable object to readInsideTxn in readAll, where
            // errorUnusable is raised.
            case UNUSABLE:
                return false;
            default:
                throw bindingSupport().illegalStateChange(sm, "read (pessimistic)").Throw();
        }
    }



    /*========================================== private/final : locks =*/

    private void readOutsideTxn(LocalStateManager sm) {
        // Only transient and nontransactional objects are readable outside a transaction; HOLLOW
        // or any transactional state throws.
        switch (sm.getState()) {
            case TRANSIENT:
            case PERSISTENT_NON_TRANSACTIONAL:
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            default:        // illegal state
                throw bindingSupport().illegalStateChange(sm, "read (outside Transaction)").Throw();
        }
    }

    /*===================================== private/final : writeField =*/


    final void writeFieldInTransaction(LocalStateManager sm) {
        // The state is read before the transaction assertion, and the code below acts on the state
        // left by the pre-read.
        short state = sm.getState();
        assertTransactionActive();
        boolean readDone = false;
        // For HOLLOW and PERSISTENT_NON_TRANSACTIONAL the write lock is taken and the object read
        // before the switch. The state is then re-read, so the switch acts on the post-read state.
        // For example, HOLLOW in an optimistic transaction becomes PERSISTENT_NON_TRANSACTIONAL and
        // then PERSISTENT_DIRTY_FRESH. readDone stops a second writeLock in that case.
        if ((state == HOLLOW
                || state == PERSISTENT_NON_TRANSACTIONAL)) {
            currentTxn.writeLock(sm);
            readDone = true;
            readInsideTxn(sm);
            state = sm.getState();
        }

        switch (state) {
            // Writes are already recorded in these states, so nothing more is needed.
            case TRANSIENT:
            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_DIRTY_FRESH:
            case TRANSIENT_DIRTY:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
                break;

            // Pending states sit between makePending and makeFlushed during commit, so field
            // writes are refused then.
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_DIRTY_PENDING:
                throw bindingSupport().runtime("Modification of other persistent objects not allowed during commit.").Throw();

            // An object already inserted into the store must now be updated there, so it is marked
            // for update and moves to the flushed-dirty branch of the state machine.
            case PERSISTENT_NEW_FLUSHED:
                if (currentTxn.getRestoreNewBoundObjectsOnAbort()) {
                    sm.takeSnapshot();
                }
                sm.setState(PERSISTENT_NEW_FLUSHED_DIRTY_FRESH);
                currentTxn.getBookkeeper().markForUpdate(sm);
                eventSink.firePreModify(this, sm.getPersistenceCapable());
                break;

            case PERSISTENT_NEW_NOTIFY:
                if (currentTxn.getRestoreNewBoundObjectsOnAbort()) {
                    sm.takeSnapshot();
                }
                sm.setState(PERSISTENT_NEW_FRESH);
                currentTxn.getBookkeeper().markForUpdate(sm);
                eventSink.firePreModify(this, sm.getPersistenceCapable());
                break;

            // A provisional object that was already pending or flushed goes back to the unflushed
            // provisional state and is queued for update.
            case PERSISTENT_NEW_PROVISIONAL_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
                if (currentTxn.getRestoreNewBoundObjectsOnAbort()) {
                    sm.takeSnapshot();
                }
                sm.setState(PERSISTENT_NEW_PROVISIONAL_FRESH);
                currentTxn.getBookkeeper().markForUpdate(sm);
                eventSink.firePreModify(this, sm.getPersistenceCapable());
                break;

            case HOLLOW:
                readInsideTxn(sm);
                if (currentTxn.getRestoreOnAbort()) {
                    sm.takeSnapshot();
                }
                if (!readDone) {
                    currentTxn.writeLock(sm);
                }
                currentTxn.getBookkeeper().markForUpdate(sm);
                sm.setState(PERSISTENT_DIRTY_FRESH);
                eventSink.firePreModify(this, sm.getPersistenceCapable());
                break;

            case PERSISTENT_NON_TRANSACTIONAL:
            case PERSISTENT_DIRTY_FLUSHED:
                if (!readDone) {
                    currentTxn.writeLock(sm);
                }

                currentTxn.getBookkeeper().markForUpdate(sm);
                sm.setState(PERSISTENT_DIRTY_FRESH);
                eventSink.firePreModify(this, sm.getPersistenceCapable());
                break;

            // No update mark or preModify event here; the object is queued as a provisional insert
            // again only when new bound objects are restored on abort.
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
                if (currentTxn.getRestoreNewBoundObjectsOnAbort()) {
                    sm.takeSnapshot();
                }
                sm.setState(PERSISTENT_NEW_PROVISIONAL_FRESH);
                if (currentTxn.getRestoreNewBoundObjectsOnAbort()) {
                    currentTxn.getBookkeeper().markForProvisionalInsert(sm);
                }
                break;

            // Transient transactional objects always take a snapshot on the first write, whatever
            // the restore flags.
            case TRANSIENT_DIRTY_NOTIFY:
            case TRANSIENT_CLEAN:
                sm.takeSnapshot();
                sm.setState(TRANSIENT_DIRTY);
                currentTxn.getBookkeeper().markForInsert(sm);
                break;

            // Example: a HOLLOW object in a pessimistic transaction was read into PERSISTENT_CLEAN
            // before the switch and lands here; readDone skips the second write lock, and it ends
            // PERSISTENT_DIRTY_FRESH.
            case PERSISTENT_DIRTY_NOTIFY:
            case PERSISTENT_CLEAN:
                if (currentTxn.getRestoreOnAbort()) {
                    sm.takeSnapshot();
                }
                if (!readDone) {
                    currentTxn.writeLock(sm);
                }
                currentTxn.getBookkeeper().markForUpdate(sm);
                sm.setState(PERSISTENT_DIRTY_FRESH);
                eventSink.firePreModify(this, sm.getPersistenceCapable());
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            // No snapshot is taken for this state, only a new update mark.
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
                currentTxn.getBookkeeper().markForUpdate(sm);
                sm.setState(PERSISTENT_NEW_FLUSHED_DIRTY_FRESH);
                eventSink.firePreModify(this, sm.getPersistenceCapable());
                break;

            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                if (currentTxn.getRestoreOnAbort()) {
                    sm.takeSnapshot();
                }
                currentTxn.getBookkeeper().markForUpdate(sm);
                sm.setState(PERSISTENT_NEW_FLUSHED_DIRTY_FRESH);
                eventSink.firePreModify(this, sm.getPersistenceCapable());
                break;

            default:
                throw bindingSupport().illegalStateChange(sm, "write field inside transaction").Throw();
        }
    }

    final void writeFieldOutsideTransaction(LocalStateManager sm) {
        // Writing outside a transaction needs nontransactionalWrite on the transaction, or on the
        // factory when no transaction exists yet. In HOLLOW the object then moves to
        // PERSISTENT_NON_TRANSACTIONAL.
        if ((getTransaction() != null && !getTransaction().getNontransactionalWrite())
                || (getTransaction() == null && !myPersistenceManagerFactory.getNontransactionalWrite())) {
            // The check runs before the state switch, so even TRANSIENT objects fail here when
            // nontransactional writes are disabled.
            throw bindingSupport().noActiveTransaction(sm).Throw();
        }
        short state = sm.getState();

        // Every transactional state is rejected, since the write happens outside a transaction.
        switch (state) {
            case TRANSIENT:
            case PERSISTENT_NON_TRANSACTIONAL:
            case TRANSIENT_CLEAN:
                break; // STAY IN THIS STATE

            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_NOTIFY:
            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_PROVISIONAL_PENDING:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
            case PERSISTENT_DIRTY_FRESH:
            case PERSISTENT_DIRTY_PENDING:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_DIRTY_NOTIFY:
            case PERSISTENT_CLEAN:
            case TRANSIENT_DIRTY:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                throw bindingSupport().notApplicableStateChange(sm, "write field outside a transaction.").Throw();

            // A hollow object written outside a transaction becomes nontransactional without being
            // read first.
            case HOLLOW:
                sm.setState(PERSISTENT_NON_TRANSACTIONAL);
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            default:
                throw bindingSupport().illegalStateChange(sm, "write field outside a transaction.").Throw();
        }
    }

    /*===================================== private/final : op =========*/

    private void makePendingNew(LocalStateManager sm, short nextState)
            throws ConstraintViolation {
        // Pending work for the object is handled first, then the user preStore callback runs,
        // which can abort with ConstraintViolation before any state change.
        Bookkeeper bookKeeper = currentTxn.getBookkeeper();
        bookKeeper.handlePending(sm);


        PersistenceCapable pc = sm.getPersistenceCapable();
        // preStore runs before the preWrite event and before the state change.
        bindingSupport().preStore(pc);
        getEventSink().firePreWrite(this, pc, true);
        short oldState = sm.getState();
        sm.setState(nextState);
        boolean conditionedOk = false;
        try {
            // Tracking and the insert happen after the state change; if either throws, the finally
            // block puts the old state back.
            conditionallyMakeTracked(sm);
            bookKeeper.insertPendingNew(sm);
            conditionedOk = true;
        } finally {
            // restore the previous state if the insert failed
            if (!conditionedOk) sm.setState(oldState);
        }
    }

    /**
     * Tracking is needed when values stay in memory after the transaction, during a checkpoint, or
     * when the cache is written. Example: retainValues off, outside a checkpoint and no active
     * cache leaves the object untracked.
     */
    private void conditionallyMakeTracked(LocalStateManager sm) {
        boolean insideCheckpoint = (currentTxn.getFlags() & TransactionFlags.MASK_INSIDE_CHECKPOINT) != 0;
        if (currentTxn.getRetainValues() || insideCheckpoint || doCaching()) {
            makeTracked(sm, tracker);
        }
    }

    /**
     * No callbacks or events, and no state change; makePending sets the deleted-pending state
     * after this returns.
     */
    private void makePendingDeleted(LocalStateManager sm) {
        Bookkeeper bookkeeper = currentTxn.getBookkeeper();

        bookkeeper.handlePending(sm);
        bookkeeper.deletePending(sm);
    }

    /**
     * Same sequence as makePendingNew, but the preWrite event gets false and the bookkeeper gets
     * an update instead of an insert.
     */
    private void makePendingDirty(LocalStateManager sm, short nextState) throws ConstraintViolation {
        Bookkeeper bookkeeper = currentTxn.getBookkeeper();

        bookkeeper.handlePending(sm);

        PersistenceCapable pc = sm.getPersistenceCapable();
        bindingSupport().preStore(pc);

        // The last argument is false here and true in makePendingNew.
        getEventSink().firePreWrite(this, pc, false);
        short oldState = sm.getState();
        sm.setState(nextState);
        boolean conditionedOk = false;
        try {
            conditionallyMakeTracked(sm);
            bookkeeper.updatePending(sm);
            conditionedOk = true;
        } finally {
            // restore the previous state if the update failed
            if (!conditionedOk) sm.setState(oldState);
        }
    }


    /**
     * Moves each FRESH or NOTIFY state to its PENDING form and hands the work to the bookkeeper;
     * already pending, clean and transient objects are left alone.
     */
    final void makePending(LocalStateManager sm) throws ConstraintViolation {
        short stateBeforePending = sm.getState();

        switch (stateBeforePending) {
            // If deletePending throws, the state is still the deleted-fresh one because setState
            // follows it.
            case PERSISTENT_HOLLOW_DELETED_FRESH:
            case PERSISTENT_READ_DELETED_FRESH:
                makePendingDeleted(sm);
                sm.setState(PERSISTENT_DELETED_PENDING);
                break;

            // Nothing is written for these states, including PERSISTENT_CLEAN and TRANSIENT.
            case TRANSIENT:
            case PERSISTENT_DELETED_PENDING:
            case PERSISTENT_NEW_PENDING:
            case PERSISTENT_NEW_DELETED_PENDING:
            case PERSISTENT_DIRTY_PENDING:
            case PERSISTENT_CLEAN:
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
                break;

            case PERSISTENT_NEW_FRESH:
            case PERSISTENT_NEW_NOTIFY:
                makePendingNew(sm, PERSISTENT_NEW_PENDING);
                break;

            // Never written to the store, so the bookkeeper is not involved.
            case PERSISTENT_NEW_DELETED_FRESH:
                sm.setState(PERSISTENT_NEW_DELETED_PENDING);
                break;

            case PERSISTENT_NEW_PROVISIONAL_FRESH:
            case PERSISTENT_NEW_PROVISIONAL_NOTIFY:
                makePendingNew(sm, PERSISTENT_NEW_PROVISIONAL_PENDING);
                break;

            case PERSISTENT_DIRTY_FRESH:
            case PERSISTENT_DIRTY_NOTIFY:
                makePendingDirty(sm, PERSISTENT_DIRTY_PENDING);
                break;

            case PERSISTENT_NEW_FLUSHED_DELETED_FRESH:
                makePendingDeleted(sm);
                sm.setState(PERSISTENT_NEW_FLUSHED_DELETED_PENDING);
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            case PERSISTENT_NEW_FLUSHED_DIRTY_FRESH:
            case PERSISTENT_NEW_FLUSHED_DIRTY_NOTIFY:
                makePendingDirty(sm, PERSISTENT_NEW_FLUSHED_DIRTY_PENDING);
                break;

            default:
                throw bindingSupport().notApplicableStateChange(sm, "makePending").Throw();
        }
    }

    private void makeFlushedNew(LocalStateManager sm,boolean insideCheckpoint,boolean downgradeLocks) {
        // inside a checkpoint the write lock is reset
        if (insideCheckpoint) {
            // Inside a checkpoint the lock is reset to READ when downgrading and to WRITE otherwise.
            // Outside a checkpoint the lock is left as it is.
            currentTxn.setLock(sm, downgradeLocks ? (short) Locks.READ : (short) Locks.WRITE, false);
        }
    }

    private void makeFlushedDeleted(LocalStateManager sm) {
    }

    private void makeFlushedDirty(LocalStateManager sm,boolean downgradeLocks) {
        // A dirty object gives up the WRITE lock only when locks are downgraded on checkpoint.
        if (downgradeLocks) {
            currentTxn.unsetLock(sm, (short) Locks.WRITE);
        }
    }


    /**
     * Moves each PENDING state to its FLUSHED form; new objects may have their lock reset and
     * dirty ones may drop the WRITE lock, depending on the two flags.
     */
    final void makeFlushed(LocalStateManager sm,boolean insideCheckpoint,boolean downgradeLocks) {

        switch (sm.getState()) {
            case TRANSIENT:
            case PERSISTENT_DELETED_FLUSHED:
            case PERSISTENT_NEW_FLUSHED:
            case PERSISTENT_NEW_DELETED_FLUSHED:
            case PERSISTENT_NEW_PROVISIONAL_FLUSHED:
            case PERSISTENT_DIRTY_FLUSHED:
            case PERSISTENT_CLEAN:
            case PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED:
                break;

            case PERSISTENT_DELETED_PENDING:
                sm.setState(PERSISTENT_DELETED_FLUSHED);
                makeFlushedDeleted(sm);
                break;

            case PERSISTENT_NEW_PENDING:
                sm.setState(PERSISTENT_NEW_FLUSHED);
                makeFlushedNew(sm,insideCheckpoint,downgradeLocks);
                break;

            case PERSISTENT_NEW_DELETED_PENDING:
                sm.setState(PERSISTENT_NEW_DELETED_FLUSHED);
                makeFlushedDeleted(sm);
                break;

            case PERSISTENT_NEW_PROVISIONAL_PENDING:
                sm.setState(PERSISTENT_NEW_PROVISIONAL_FLUSHED);
                makeFlushedNew(sm,insideCheckpoint,downgradeLocks);
                break;

            case PERSISTENT_DIRTY_PENDING:
                sm.setState(PERSISTENT_DIRTY_FLUSHED);
                makeFlushedDirty(sm, downgradeLocks);
                break;

            case PERSISTENT_NEW_FLUSHED_DELETED_PENDING:
                sm.setState(PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED);
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            // This dirty-after-new state resets its lock like a new object, through makeFlushedNew
            // and not makeFlushedDirty.
            case PERSISTENT_NEW_FLUSHED_DIRTY_PENDING:
                sm.setState(PERSISTENT_NEW_FLUSHED_DIRTY_FLUSHED);
                makeFlushedNew(sm,insideCheckpoint,downgradeLocks);
                break;

            default:
                throw bindingSupport().notApplicableStateChange(sm, "makeFlushed").Throw();
        }
    }

    /**
     * replace() calls this on the old state manager while it is still PERSISTENT_CLEAN.
     */
    final void makeUnusable(LocalStateManager sm) {
        switch(sm.getState()) {
            case HOLLOW:
            case PERSISTENT_CLEAN:
                sm.setState(UNUSABLE);
                break;
            default:
                throw bindingSupport().illegalStateChange(sm,"makeUnusable").Throw();
        }
    }

    /*========================================== public : SM search ====*/

    // set by hereIsStateManager while the pc is asked for its persistence manager
    private PersistenceCapable myPc;
    /**
     * Holds the state manager reported back through hereIsStateManager for myPc; both fields are
     * valid only under syncObject, and deactivate clears them when they point at a deactivated
     * state manager.
     */
    private LocalStateManager lookingFor;

    /**
     * use this method only internally and with care !
     */
    public final LocalStateManager getLocalStateManager(PersistenceCapable pc) {
        // The result is not the return value of jdoGetPersistenceManager but whatever
        // hereIsStateManager stored during that call; an instance that belongs to another manager
        // reports there, so this returns null for it.
        if (pc == null) return null;
        synchronized (syncObject) {
            lookingFor = null;
            myPc = pc;
            // Only the side effect of this call is used; its return value is ignored.
            pc.jdoGetPersistenceManager();
            return lookingFor;
        }
    }
    
    /**
     * Returns null when the state manager reports a different instance than sc.
     */
    public final LocalStateManager getStateManagerForFCO(Object sc) {
        LocalStateManager lsm = getLocalStateManager(sc);
        if (lsm!=null &&lsm.getPersistenceCapable()==sc) return lsm;
        else return null;
    }


    /**
     * A null argument gives null; any other object that is not persistence capable is rejected by
     * cast2persistent.
     */
    public final LocalStateManager getLocalStateManager(Object sc) {
        return getLocalStateManager(cast2persistent(sc));
    }

    // implements: EPM
    public final com.bralevo.spi.ExtendedStateManager getStateManager(Object pc) {
        return getLocalStateManager(pc);
    }


    /**
     * Uses the same handshake as getLocalStateManager for each element under a single hold of
     * syncObject. Example: [managed A, a String, unmanaged B] yields [state manager of A].
     */
    private final LocalStateManager[] getStateManagers(Iterator it) {
        ArrayList list = new ArrayList();
        synchronized (syncObject) {
            Object o;
            while (it.hasNext()) {
                o = it.next();
                if (o instanceof PersistenceCapable) {
                    lookingFor = null;
                    myPc = (PersistenceCapable) o;
                    myPc.jdoGetPersistenceManager();
                    if (lookingFor != null) list.add(lookingFor);
                }
            }
        }

        // The array keeps the iteration order of the elements that were found.
        LocalStateManager[] sms = new LocalStateManager[list.size()];

        list.toArray(sms);
        return sms;
    }


    /**
     * Finds the state manager of pc, looking in the map of this PM by its
     * internal id, or creates a new one.
     */
    public final LocalStateManager getOrCreateStateManager(PersistenceCapable pc, boolean forWrite) {
        // Lock order is the instance first, then syncObject. makePersistentNoAssert,
        // makePersistentNoAssertGetStateManager and awake take them in the same order. The state
        // manager is found before syncObject is taken, since findStateManager may take the
        // syncObject of another PM.
        synchronized (pc) {
            LocalStateManager sm = findStateManager(pc);
            synchronized (syncObject) {

                // A state manager of another PM is only accepted when it is TRANSIENT.
                // The one exception is a write request whose owning transaction is read-only on
                // the same database. Then the foreign state manager is returned unchanged.
                if (sm != null && sm.getState() != TRANSIENT && sm.getLocalPersistenceManager() != this) {
                    if (forWrite && sm.getTransaction().isReadOnly() && sm.getLocalPersistenceManager().getDatabase().equals(getDatabase()))
                        return sm;

                    throw bindingSupport().illegalPersistenceManager(pc).Throw();
                }
                // For a state manager of this manager the internal id is taken, and the map lookup
                // that follows returns the one registered under that id.
                Referencable refId = sm != null ? sm.getInternalObjectId(pc) : null;

                // With an id, the registered state manager replaces the one found through the
                // instance, so the map decides which one is used.
                if (refId != null) {
                    sm = map.get(refId);
                }

                if (sm == null) {
                    // Example: an id with H value 0 and L value 5 gets an id-based state manager;
                    // one with both values 0 counts as having no usable id.
                    if (refId != null && (refId._pt_getHVal() > 0 || refId._pt_getLVal() > 0)) {
                        sm = createStateManager(refId, pc);
                    } else {
                        sm = createStateManager(pc);
                    }
                    if (sm == null) {
                        throw bindingSupport().internal("could not create state manager for pc:" + pc, null).Throw();
                    }
                }
                return sm;
            }
        }
    }

    /**
     * use this method internally to search an existing SM
     */
    public final LocalStateManager getStateManagerById(Identifiable id) {
        // Looks up by id only; no transaction is needed.
        synchronized (syncObject) {
            return map.get(id);
        }
    }

    /**
     * ExtendedPersistenceManager
     */
    public final com.bralevo.spi.ExtendedStateManager getStateManagerById(Object id) {
        // Any id that is not Identifiable, including null, is reported as an internal error.
        if (id instanceof Identifiable) {
            return getStateManagerById((Identifiable) id);
        } else {
            throw bindingSupport().internal("object id can not be cast to Identifiable: " + id, null).Throw();
        }
    }

    /**
     * use with care ...
     */
    public final ExtendedTransaction getTransactionNoAssert() {
        // Returns the field as is: null before the first transaction is created and after close.
        return currentTxn;
    }


    /**
     * Internal method to get our Transaction subclass.
     * Can return null.
     */
    public final LocalTransaction getTransaction() {
        // Returns the field as is: null before the first transaction is created and after close.
        return currentTxn;
    }

    /**
     * Get our Transaction instance. Creates one if it isn't already there.
     */
    private final LocalTransaction getOrCreateTransaction() {
        // The check and the creation both happen under syncObject, so concurrent callers get the
        // same transaction.
        synchronized (syncObject) {
            if (currentTxn == null) {
                currentTxn = (LocalTransaction)
                        db.getAdapterFactory().makeTransaction(db, this);
                // The factory's properties are cloned, so entries changed on this transaction do
                // not change the factory's Properties object.
                currentTxn.setProperties((Properties)
                        myPersistenceManagerFactory.getTransactionProperties()
                                .clone());

            }
            return currentTxn;
        }
    }


    /*========================================== private/final : cache =*/

    /**
     * Caches
     */
    private final DatabaseCache databaseCache;


    /**
     * Has this object an entry in the cache
     */

    private final boolean isCached(LocalStateManager sm) {
        // currentTxn must exist here; with no cache, or with ignore-cache-read set on the
        // transaction, the answer is false.
        if (databaseCache == null || currentTxn.hasIgnoreCacheRead()) return false;
        return databaseCache.isCached(sm);
    }

    /**
     * True only when the cache filled the object; false sends the read to the backend.
     */
    private final boolean cacheTryRead(LocalStateManager sm) {
        if (databaseCache == null || currentTxn.hasIgnoreCacheRead())
            return false;
        else if (databaseCache.tryRead(sm))
            return true;
        else return false;
    }

    /**
     * Uses hasIgnoreCache, not the read flag, and governs cache writes and tracking after a write.
     */
    private boolean doCaching() {
        return databaseCache != null && !currentTxn.hasIgnoreCache();
    }

    final void cacheWrite(LocalStateManager sm) {
        if (!doCaching()) return;
        databaseCache.write(sm);
    }

    /**
     * Only checks that a cache exists; the transaction's ignore flags do not stop deletions.
     */
    final void cacheDelete(LocalStateManager sm) {
        if (databaseCache == null) return;
        databaseCache.delete(sm);
    }

    /*===================================== private/final : clear ======*/

    private void clearObject(LocalStateManager sm, ClearerStateManager cType) {
        // Under an ODMG binding fields are cleared only when MASK_CLEAR_OBJECTS is set.
        if (bindingSupport().isOdmg() && (currentTxn.getFlags() & TransactionFlags.MASK_CLEAR_OBJECTS) == 0) return;

        PersistenceCapable pc = sm.getPersistenceCapable();
        // The user preClear callback runs before the fields are replaced.
        bindingSupport().preClear(pc);

        // replace the fields with default values
        cType.replaceFields(pc, sm, getClassManager().getSlotNums(getClassMetaData(sm)));
    }


    /*===================================== private/final : track ======*/

    private void makeTracked(LocalStateManager sm, MakeTrackedStateManager tracker) {
        // Tracks every slot listed by the class metadata for this object's class id.
        tracker.makeTracked(sm.getPersistenceCapable(), sm, getClassManager().getSlotNums(getClassMetaData(sm)));
    }


    //==================================== private/final : read =======*

    /**
     * Read an object from the backend. If we fail reading for locking
     * reasons we will sleep for a while and retry.
     */
    private final void doBackendRead(LocalStateManager sm) {
        // The reader is borrowed from the class manager and returned in the finally block, whether
        // the fill succeeded, failed or was interrupted.
        ObjectReader reader = classMgr.getObjectReader(sm.getClassId());
        try {
            int runs = 0;
            while (true) {
                try {
                    reader.fill(sm, sm.getPersistenceCapable());
                    return; // done
                } catch (RuntimeException e) {
                    // Only lock-not-granted errors are retried; any other runtime error is
                    // rethrown at once.
                    if (++runs >= retryCount
                            || !bindingSupport().isLockNotGranted(e)) throw e;
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e2) {
                        // The interrupt flag is restored and the original lock error is thrown,
                        // ending the retries.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                }
            }
        } finally {
            // Returned here even when the loop ends in an exception.
            classMgr.ungetObjectReader(reader);
        }
    }


    /**
     * Takes the explicit read lock, tries the cache, sets the new state, loads from the backend
     * when the cache missed, runs postLoad and fires the read events, all under syncObject.
     */
    private final void doReadInsideTxn(LocalStateManager sm, short nextState) {


        PersistenceCapable pc = sm.getPersistenceCapable();
        EventSink eventSink = getEventSink();

        LocalTransaction tx = getTransaction();

        synchronized (syncObject) {
            eventSink.firePreRead(this, pc);

            // The explicit read lock is taken before the cache is tried, for both cache hits and
            // backend reads.
            tx.acquireExplicitReadLock(sm);
            // A cache hit fills the object already, so the backend read below is skipped.
            boolean needsBackend = !cacheTryRead(sm);

            short oldState = sm.getState();
            // The state changes before the backend read; a failure of the read puts oldState back
            // before rethrowing.
            sm.setState(nextState);

            // read from backend:
            if (needsBackend) {
                try {
                    doBackendRead(sm);
                    // The implicit read lock is taken only after a successful backend read, not
                    // after a cache hit.
                    tx.acquireImplicitReadLock(sm);
                } catch (RuntimeException e) {
                    sm.setState(oldState);
                    throw e;
                }

                // Only values fetched from the backend are written to the cache, and never for
                // next state PERSISTENT_READ_DELETED_FRESH.
                if (nextState != PERSISTENT_READ_DELETED_FRESH) cacheWrite(sm);
            }

            try {
                // A ConstraintViolation from postLoad restores the old state and is rethrown as a
                // runtime error with its reason.
                bindingSupport().postLoad(pc);
            } catch (ConstraintViolation e) {
                sm.setState(oldState);
                throw bindingSupport().runtime("ConstraintViolation in postLoad", e.getReason()).Throw();
            }

            eventSink.firePostRead(this, pc);
        }
    }

    /*========================================== package : newArray ====*/

    /**
     * Create a new instance of a persistent array of the specified type.
     */
    public final Object newArray(String className, int length) {
        // The element class is loaded through the factory; an unknown class becomes an internal
        // error with the ClassNotFoundException as cause.
        try {
            return Array.newInstance(myPersistenceManagerFactory.loadUserClass(className), length);
        } catch (ClassNotFoundException e) {
            throw bindingSupport().internal("Could not find class " + className, e).Throw();
        }
    }

    public final Object newArray(ClassMetaData cls, int length) {
        return newArray(cls.getName(), length);
    }


    /*========================================== package : createViews ==*/

    /**
     * return the PersistenceCapable for an object id.
     */
    public final PersistenceCapable getObject(Referencable id) {
        // No transaction check; a missing instance is created HOLLOW, which may create the
        // transaction through createStateManager.
        synchronized (syncObject) {
            LocalStateManager sm = map.get(id);
            if (sm != null) {
                return sm.getPersistenceCapable();
            }
            return getNewObject(id);
        }
    }

    /**
     * Creates a hollow instance for the id and registers it.
     */
    private final PersistenceCapable getNewObject(Referencable id) {
        // The instance is created from the class id stored in the reference.
        int classId = id._pt_getClassId();
        PersistenceCapable pc = getClassManager()
                .newInstance(classId, null);
        LocalStateManager sm = createStateManager(id, pc);

        sm.setState(HOLLOW);

        // Put straight into the map, without the conflict check that register makes.
        map.put(sm);

        // The activated event's flag is false here and true in register.
        getEventSink().fireActivated(this, pc, false);

        return pc;
    }


    /*========================================== package : register ====*/

    /**
     * Does a state manager with this id exist?
     */
    public final boolean isAlive(Identifiable id) {
        // Only this manager's map is checked.
        synchronized (syncObject) {
            return map.get(id) != null;
        }
    }

    /**
     * Moves an object managed by another PM of the same factory into this PM.
     */
    public final void awake(Object pc2) {
        synchronized (pc2) {
            // Found before syncObject is taken, as in getOrCreateStateManager.
            PersistenceCapable pc = cast2persistent(pc2);
            LocalStateManager sm = findStateManager(pc);
            synchronized (syncObject) {
                if (sm == null || sm.getLocalPersistenceManager() == null) {
                    throw bindingSupport().runtime("object has never been stored inside a transaction: " + JDOHelper.getObjectId(pc)).Throw();
                }
                LocalTransaction tx = sm.getTransaction();
                LocalPersistenceManager pm = sm.getLocalPersistenceManager();
                if (pm == this) { // does nothing, if PM is alright
                    return;
                }

                // Only unloaded or nontransactional instances can move to another manager.
                short state = sm.getState();
                if (state != HOLLOW && state != PERSISTENT_NON_TRANSACTIONAL) {
                    throw bindingSupport().illegalStateChange(sm, "not applicable for awake").Throw();
                }
                if (tx != null && tx.isActive()) {
                    throw bindingSupport().transactionConflict(pc).Throw();
                }
                // Both managers must come from the same factory; getPersistenceManagerFactory also
                // asserts that this manager is open.
                if (!pm.myPersistenceManagerFactory.equals(getPersistenceManagerFactory())) {
                    throw bindingSupport().runtime("cannot awake object from " + pm.myPersistenceManagerFactory + " in " + this.toString()).Throw();
                }
                pc = sm.getPersistenceCapable();
                // The old state manager goes to UNUSABLE, which every state switch answers with
                // errorUnusable, so the other PM can no longer use it.
                sm.setState(UNUSABLE);

                // The id comes from the old state manager, so the instance keeps its identity in
                // this manager.
                Referencable id = sm.getInternalObjectId(pc);

                // If this manager already has a state manager for the id, the instance is rebound
                // to it and it takes the old state; otherwise a new one is created with that state
                // and registered.
                LocalStateManager sm2 = map.get(id);
                if (sm2 != null) {
                    pc.jdoReplaceStateManager(sm2);
                    sm2.setState(state);
                } else {
                    sm2 = createStateManager(id, pc);
                    sm2.setState(state);
                    register(sm2);
                }
            }
        }
    }

    /**
     * Stops at the first instance that cannot be awakened; earlier ones stay moved.
     */
    public final void awakeAll(Iterator it) {
        Object pc;
        while (it.hasNext()) {
            pc = it.next();
            awake(pc);
        }
    }


    /**
     * Does not read the object; the instance returned may be HOLLOW.
     */
    public final PersistenceCapable retrieve(Identifiable id) {
        if (id instanceof Referencable) {
            return getObject((Referencable) id);
        } else {
            synchronized (syncObject) {
                LocalStateManager sm = map.get(id);
                if (sm != null) {
                    return sm.getPersistenceCapable();
                }
                // currentTxn must exist here to resolve the external id into an internal
                // reference.
                return getObject(currentTxn._resolveObjectId(id));
            }
        }
    }


    /**
     * Registers a state manager in the object map.
     */
    private final void register(LocalStateManager sm) {
        // The map is looked up by the state manager itself, which serves as its own id.
        synchronized (syncObject) {
            LocalStateManager sm2 = map.get(sm);
            if (sm == sm2) return; // just in case
            // Any other state manager under the same id is replaced, unless it is a live one of
            // another manager, which is a conflict.
            if (sm2 != null) { // evict any other instance if exists
                if (sm2.getState() != TRANSIENT && sm2.getLocalPersistenceManager() != this) {
                    throw bindingSupport().transactionConflict(sm.getPersistenceCapable()).Throw();    // already registered
                }
                map.drop(sm2);
            }

            map.put(sm);
            eventSink.fireActivated(this, sm.getPersistenceCapable(), true);
        }
    }

    /**
     * Releases the state manager; a transient one is dropped from the map
     * and detached from its instance.
     */
    public final void deactivate(LocalStateManager sm) {
        // The transaction always releases the state manager; only a TRANSIENT one is also dropped
        // from the map and detached from its instance.
        synchronized (syncObject) {
            currentTxn.release(sm);
            // Before detaching, tracked field values lose their link to the state manager through
            // ResetStateManager.
            if (sm.getState() == TRANSIENT) {
                map.drop(sm);
                PersistenceCapable pc = sm.getPersistenceCapable();
                new ResetStateManager(sm).provideFields(pc, sm, getClassMetaData(sm).getTrackedFieldsSlotArray());
                pc.jdoReplaceStateManager(null);
            }
            // Clears the lookup handshake so it does not keep pointing at a detached state
            // manager.
            if (lookingFor == sm) {
                myPc = null;
                lookingFor = null;
            }
        }
    }

    /**
     * Detaches tracked field values from their state manager.
     */
    private class ResetStateManager extends DelegatingStateManager {
        /**
         * Every call except providedObjectField goes to the wrapped state manager.
         */
        ResetStateManager(LocalStateManager sm) {
            this.setDelegee(sm);
        }

        /**
         * Only object-valued fields holding a TrackedObject are affected; every other value is
         * ignored.
         */
        public void providedObjectField(PersistenceCapable pc, int fieldNumber, Object currentValue) {
            if (currentValue instanceof TrackedObject) {
                ((TrackedObject) currentValue).setStateManager(null);
            }
        }
    }

    /*===================================== package : write ============*/

    public final void replace(PersistenceCapable oldValue, PersistenceCapable newValue) {
        // Allowed only in PERSISTENT_CLEAN. The new instance takes over the old ref id and ends in
        // PERSISTENT_DIRTY_FRESH with a write lock. The old snapshot is kept when restoreOnAbort is
        // set.
        synchronized (syncObject) {
            // The old object must be managed by its own state manager in this manager.
            LocalStateManager oldSM = getStateManagerForFCO(oldValue);
            if (oldSM == null) throw bindingSupport().runtime("Old object has no state manager").Throw();

            if (oldSM.getState() != PERSISTENT_CLEAN)
                throw bindingSupport_.illegalStateChange(oldSM, "Cannot exchange object").Throw();

            // create new manager
            LocalStateManager newSM = createStateManager(oldSM.getRef(), newValue);

            // The new state manager reuses the old reference, so the new instance takes over the
            // stored object's identity.
            newSM.setState(PERSISTENT_CLEAN);

            // The snapshot is taken from the old instance, so an abort can restore the old values.
            if (currentTxn.getRestoreOnAbort()) newSM.takeSnapshot(oldValue);


            assertTransactionActive();
            currentTxn.writeLock(newSM);

            // The bookkeeper records the exchange of the old state manager for the new one.
            currentTxn.getBookkeeper().markForReplace(oldSM, newSM);

            newSM.setState(PERSISTENT_DIRTY_FRESH);

            eventSink.firePreModify(this, newSM.getPersistenceCapable());

            // remove old SM
            map.drop(oldSM);


            // put new SM
            map.put(newSM);

            // The old state manager ends UNUSABLE, so every later state switch on it raises
            // errorUnusable.
            makeUnusable(oldSM);
        }

    }

    /*===================================== package : clear ============*/

    private void clearTransaction(LocalStateManager sm, int flags) {
        // Only PERSISTENT_CLEAN objects are finished here, with the flag chosen by clear();
        // unloaded, nontransactional and transient ones are skipped.
        sm.getPersistenceCapable();
        switch (sm.getState()) {
            case TRANSIENT:
            case HOLLOW:
            case PERSISTENT_NON_TRANSACTIONAL:
            case TRANSIENT_CLEAN:
                break;

            case UNUSABLE:
                sm.errorUnusable();
                break;

            case PERSISTENT_CLEAN:
                finishTransaction(sm, flags);
                break;

            default:
                throw bindingSupport().illegalStateChange(sm, "clear transaction").Throw();
        }
    }

    /**
     * clearAndReturnContent empties the set before iteration, so clearTransaction works on a
     * detached copy. Inside an abort the restoring flag TRANSACTION_ABORT is used, otherwise
     * TRANSACTION_COMMIT.
     */
    final void clear() {
        // The set of persistent-clean objects is taken and emptied in one step before any is
        // processed.
        synchronized (syncObject) {
            Iterator listIt = myPersistentCleans.clearAndReturnContent().iterator();

            int control = currentTxn.getFlags() & TransactionFlags.MASK_INSIDE_ABORT;
            int clearFlag = control != 0 ?
                    PersistentObjectEvent.TRANSACTION_ABORT : PersistentObjectEvent.TRANSACTION_COMMIT;

            while (listIt.hasNext()) {
                clearTransaction((LocalStateManager) listIt.next(), clearFlag);
            }
            // A non-reusable manager drops its whole registry after processing.
            if (!isReusable()) {
                map.clear();
            }
        }
    }

    /**
     * Each registered state manager bound to another transaction is awakened into this manager;
     * awake returns at once for those already owned here.
     */
    public final void reuseObjects() {
        synchronized (syncObject) {
            LocalTransaction tx = currentTxn;
            Iterator it = map.iterator();
            while (it.hasNext()) {
                LocalStateManager sm = (LocalStateManager) it.next();
                PersistenceCapable pc = sm.getPersistenceCapable();
                // Compares transaction objects by identity.
                if (sm.getTransaction() != tx) {
                    awake(pc); // does nothing when already in this pm
                }
            }
        }
    }

    public AdapterFactory getAdapterFactory() {
        return db.getAdapterFactory();
    }

    /**
     * Read by clear() to decide whether the map survives the end of a transaction.
     */
    public final boolean isReusable() {
        return isReusable_;
    }

    public final void setReusable(boolean reusable) {
        isReusable_ = reusable;
    }

    /**
     * Creating a state manager always ensures a transaction exists; the transaction builds it.
     */
    protected final LocalStateManager createStateManager(PersistenceCapable pc) {
        LocalTransaction tx = getOrCreateTransaction();
        return tx.createStateManager(pc);
    }

    protected final LocalStateManager createStateManager(Referencable refID, PersistenceCapable pc) {
        LocalTransaction tx = getOrCreateTransaction();
        return tx.createStateManager(refID, pc);
    }


    /*========================================== private/final : other =*/

    public String toString() {
        // Example: a closed manager gives "PersistenceManager of closed"; an open one gives the
        // factory description followed by " (no txn)" or the transaction.
        String desc;
        if (isClosed_) desc = "closed";
        else {
            desc = myPersistenceManagerFactory.toString();
            LocalTransaction tx = currentTxn;
            desc += tx == null ? " (no txn)" : " " + tx.toString();
        }
        return ("PersistenceManager of " + desc);
    }


    public final java.util.Date getCreationTime() {
        // A creation time of 0 is reported as null.
        long time = db.getCreationTime();
        return time == 0 ? null : new Date(time);
    }

    /**
     * The open check comes first, so a closed manager reports pmIsClosed rather than a missing
     * transaction.
     */
    public final void assertTransactionActive() {
        assertOpened();

        if (currentTxn == null || !currentTxn.isActive()) {
            throw bindingSupport().noActiveTransaction().Throw();
        }
    }


    public final void assertTransactionActiveOrFinishing() {
        assertOpened();

        if (currentTxn == null || !currentTxn.isActiveOrFinishing()) {
            throw bindingSupport().noActiveTransaction().Throw();
        }
    }

    /**
     * Every public operation that calls this fails with pmIsClosed once close() has run.
     */
    protected final void assertOpened() {
        if (isClosed_) {
            throw bindingSupport().pmIsClosed().Throw();
        }
    }

    /**
     * A null state manager is reported as a wrong persistence manager, with no instance attached.
     */
    protected final void assertPersManager(LocalStateManager sm) {
        if (sm == null) throw bindingSupport().illegalPersistenceManager(null).Throw();
        if (sm.getLocalPersistenceManager() != this) {
            throw bindingSupport().illegalPersistenceManager(sm.getPersistenceCapable()).Throw();
        }
    }

    /**
     * Returns the map's own iterator without taking syncObject; evictAll and refreshAll hold
     * syncObject while iterating it.
     */
    public final Iterator allObjectsIterator() {
        return map.iterator();
    }


    /* ----------------------- ExtendedPersistenceManager  -------------------- */

    public final BindingSupport exception() {
        // Returns the same object as bindingSupport().
        return bindingSupport_;
    }

    public final BindingSupport bindingSupport() {
        return bindingSupport_;
    }

    /**
     * A null argument passes the cast and comes back as null; any other non-persistence-capable
     * object is rejected.
     */
    public final PersistenceCapable cast2persistent(Object sc) {
        PersistenceCapable result = null;

        try {
            result = (PersistenceCapable) sc;
        } catch (ClassCastException cce) {
            throw bindingSupport().objectNotPersistent(sc).Throw();
        }
        return result;
    }

    /**
     * Asks the instance under this manager's lock first; when it belongs to another manager, this
     * lock is released before that manager's lock is taken, so the two monitors are never held
     * together.
     */
    private final LocalStateManager findStateManager(PersistenceCapable pc) {
        LocalStateManager sm = null;
        LocalPersistenceManager pcPersman = null;
        synchronized (syncObject) {
            lookingFor = null;
            myPc = pc;
            pcPersman = (LocalPersistenceManager) myPc.jdoGetPersistenceManager();
            // For an instance of this manager the handshake has already filled lookingFor, which
            // may still be null.
            if (pcPersman == this) return lookingFor;
            if (pcPersman == null) return null;


        }

        // ask again under the lock of the foreign pm
        synchronized (pcPersman.syncObject) {
            // The handshake fields of the other manager are set directly, then the instance is
            // asked again under that manager's lock.
            pcPersman.lookingFor = null;
            pcPersman.myPc = pc;
            LocalPersistenceManager pcAgain = (LocalPersistenceManager) pc.jdoGetPersistenceManager();
            // If the instance moved to yet another manager between the two questions, this is an
            // error.
            if (pcAgain != pcPersman) {
                throw bindingSupport().runtime("Expected PersistenceManager " + pcPersman + " not found (found: " + pcAgain + ")").Throw();
            }
            // The owning manager must report a state manager for the instance; otherwise this is
            // an error.
            if (pcPersman.lookingFor == null) throw bindingSupport().runtime("StateManager not found").Throw();
            sm = pcPersman.lookingFor;
        }

        return sm;
    }

      /* ---------- accessed from sm back to pm, oid or pc---------- */


    final void hereIsStateManager(LocalStateManager sm, PersistenceCapable pc) {
        // Reports for any instance other than the one being looked up are ignored.
        synchronized (syncObject) {
            if (this.myPc == pc) this.lookingFor = sm;
        }
    }

    /**
     * The map keys the state manager by its id, so enlisting the same object twice keeps a single
     * entry.
     */
    void enlistPersistentClean(LocalStateManager sm) {
        myPersistentCleans.put(sm);
    }

    void delistPersistentClean(LocalStateManager sm) {
        myPersistentCleans.drop(sm);
    }

    /**
     * id must be a KeyExtractor; a managed instance gives its own state manager to the extractor.
     */
    public Object extract(Object id, Object pc) {
        final PersistenceCapable realPC = cast2persistent(pc);
        final LocalStateManager sm = getLocalStateManager(realPC);
        if (sm == null) {
            // attach a temporary state manager so the key can be extracted
            DummyStateManager dSm = new DummyStateManager(this) {
                public PersistenceCapable getPersistenceCapable() {
                    return realPC;
                }

                public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
                    return LocalPersistenceManager.this;
                }
            };
            // A temporary state manager is attached so the extractor can read the instance, then
            // removed again after extraction.
            realPC.jdoReplaceStateManager(dSm);
            Object result = ((KeyExtractor) id).extract(dSm);
            realPC.jdoReplaceStateManager(null);
            return result;
        } else {
            Object result = ((KeyExtractor) id).extract(sm);
            return result;
        }
    }


    /**
     * Without array reads, each object is read on its own, last to first.
     */
    protected final void readAll(LocalStateManager[] sms) {
        LocalTransaction tx = getTransaction();
        if (!tx.hasArrayRead()) {
            for (int i = sms.length - 1; i >= 0; i--) {
                readInsideTxn(sms[i]);
            }
            return;
        }
        // Objects that need no backend read are handled at once and nulled out; the others are
        // counted for one batched read.
        int count = 0;
        for (int i = sms.length - 1; i >= 0; i--) {
            if (checkReadInsideTxn(sms[i])) {
                count++;
            } else {
                readInsideTxn(sms[i]);
                sms[i] = null;
            }
        }
        if (count > 0) {
            // Example: [A hollow uncached, B clean, C hollow uncached] gives count 2, B is read
            // singly, and the compacted array is [C, A]; compaction reverses the order, while a
            // full array keeps its original order.
            if (count != sms.length) {
                LocalStateManager[] clearedSms = new LocalStateManager[count];
                int fillPos = 0;
                for (int i = sms.length - 1; i >= 0; i--) {
                    LocalStateManager sm = sms[i];
                    if (sm == null) {
                        continue;
                    }
                    clearedSms[fillPos++] = sm;
                }
                sms = clearedSms;
            }
            tx.arrayRead(sms);
        }
    }

    /**
     * Returns a snapshot of the instances, so later changes to the set do not affect it.
     */
    public Collection getPersistentCleans() {
        return myPersistentCleans.getPCSnapshotOfContent();
    }

    public Collection getPersistentCleansSM() {
        return myPersistentCleans.getSnapshotOfContent();
    }

    /**
     * Replacing the map drops any entries already in it; a strong map keeps its state managers
     * reachable.
     */
    void initPersistentCleans(boolean strong) {
        if (strong) {
            myPersistentCleans = WeakReferences.createStrongIdMap();
        } else {
            myPersistentCleans =
                    WeakReferences.createWeakIdMap(cacheRefType);
        }

    }

    public Object disconnectedOID(Object toString) {
        return DOID(toString);
    }

    static Object DOID(Object o) {
        throw new RuntimeException("not impl");
    }

    /* ----------- EPM methods -----------  */

    public void prepareUpdateInfos() {
    }

    /**
     * Looks up the metadata by class name and returns it as the SPI type.
     */
    public com.bralevo.spi.ClassMetaData getClassMetaData(final String name) {
        return getClassManager().getClassMetaData(name);
    }

    /**
     * Each first-class object the collector visits is made provisionally persistent in the
     * enclosing manager.
     */
    class ProvisionalPersistenceCollector extends InsertedObjectsCollector {
        public ProvisionalPersistenceCollector(LocalPersistenceManager pm) {
            super(pm, true);
        }

        /**
         * Returns whether the object became provisional, which is the result of
         * makeProvisionallyPersistent.
         */
        protected boolean visitFCO(PersistenceCapable fco) {
            return LocalPersistenceManager.this.makeProvisionallyPersistent(fco);
        }
    }
}
