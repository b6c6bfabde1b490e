/*
 * Wraps every database adapter object built for the POET backend so that disconnects can be
 * survived. Each factory builds its wrapper while holding the read side of the reconnect mutex
 * from POETDatabase, and reconnects take the write side. Some factories loop: a runtime exception
 * that the binding support calls a disconnect goes to handleDisconnect, which tells the event
 * sink, reconnects, and lets the loop build the object again. reconnectDatabase records the open
 * transactions' locks and watches on a native reconnect handle, runs the native reconnect,
 * restarts the transactions and frees the handle. init must run first, since most paths read
 * poetDb.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.backend.poet.DatabaseLoginCallback;
import com.midaza.rt.backend.poet.LibraryException;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ReconnectMethods;
import com.midaza.rt.backend.poet.TransactionMethods;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.EventSink;
import com.midaza.rt.db.ExtentAdapter;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.JDOExtent;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.MultiVMEventSink;
import com.midaza.rt.db.ObjectReader;
import com.midaza.rt.db.ObjectWriter;
import com.midaza.rt.db.PersistenceManagerAdapter;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.TransactionAdapter;
import com.midaza.rt.db.TransactionFlags;
import com.midaza.rt.db.adapter.poet.ExceptionConverter;
import com.midaza.rt.db.adapter.poet.POETBlob;
import com.midaza.rt.db.adapter.poet.POETCollection;
import com.midaza.rt.db.adapter.poet.POETCollectionOfEmbedded;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETEmbeddedObjectReader;
import com.midaza.rt.db.adapter.poet.POETEmbeddedObjectWriter;
import com.midaza.rt.db.adapter.poet.POETObjectSet;
import com.midaza.rt.db.adapter.poet.POETQuery;
import com.midaza.rt.db.adapter.poet.POETTransaction;
import com.midaza.rt.db.adapter.poet.Progress;
import com.midaza.rt.db.adapter.poet.ReconnectAdapter;
import com.midaza.rt.db.adapter.poet.Watch;
import com.midaza.rt.metadata.ClassMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The class implementing all functionality for (re)connects in POET. 

 * @see com.midaza.rt.db.adapter.poet.ReconnectAdapter
 */
public class POETReconnect implements ReconnectAdapter
{
    public static int count = 1;

    /**
     *
     * reconnect flag to restore transactions.
     */
    public static final int RESTORE_TRANSACTIONS = 1;
    /**
     * reconnect flag to restore locks.
     */
    public static final int RESTORE_LOCKS = 2;
    /**
     * reconnect flag to restore watches.
     */
    public static final int RESTORE_WATCHES = 4;

    /**
     * Native reconnect handle; 0 means none is allocated. reconnectDatabase allocates it and
     * records restores only while it is 0, and freeHandle sets it back to 0.
     */
    private long reconnectHdl = 0;
    private POETDatabase poetDb = null;
    
    /** Reference to the login user credential */
    DatabaseLoginCallback callback = null;

    /**
     * Set after every reconnect attempt, whether it succeeds or fails. handleDisconnect compares
     * it with the moment the caller caught its exception, so a thread that waited while another
     * thread reconnected takes that outcome instead of reconnecting again.
     */
    private long timeOfLastReconnectTry = 0;
    /**
     * Outcome of the latest attempt, reported to threads that were waiting during it.
     */
    private boolean lastReconnectSucceeded = false;
    /**
     * Cause of the latest failed attempt; a waiting thread gets it as the cause of its own
     * disconnected exception.
     */
    private Throwable lastException = null;
    private int numFailedReconnects = 0;

    /**
     * avoid recursive reconnect operations.
     */
    private int recursionCount = 0;
    
    /** Watch type constants. */
    private static final int OBJECT_WATCH = 0;
    private static final int EXTENT_WATCH = 1;
    private static final int ROOT_WATCH = 2;

    //----------------------------------------------------------------------
    // Initialisation

    /**
	 * Initialize this adapter after construction.
	 * 
	 * @param poetDb
	 *            POET Database Adapter
	 * @param callback
	 *            login callback used for reconnects
	 */
    public void init(POETDatabase poetDb, DatabaseLoginCallback callback) 
    {
        this.poetDb = poetDb;
        this.callback = callback;
    }


    //----------------------------------------------------------------------
    // Factory Methods

    public ExtentAdapter makeExtent(
        PersistenceManagerAdapter  useAdapter, 
        String candidateClassName, 
        boolean ignoreCache)
    {
        ReconnectingExtent result;
        // Loops until the extent is built. A runtime exception goes to tryReconnect, which either
        // reconnects, so the loop tries again, or throws. The break runs only after the finally
        // below has released the read side.
        for (;;)
        {
            // Takes the poetDb monitor before the read side, the same order handleDisconnect uses
            // for the monitor and the write side.
            try { synchronized (poetDb) {
                sharedLockBegin();

                try { 
                    result = new ReconnectingExtent((LocalPersistenceManager) useAdapter,
                        candidateClassName, ignoreCache);
                    break;
                } finally {
                    // Released in finally so a failing constructor does not leave the read side
                    // held.
                    sharedLockEnd();
                }
            }} 
            catch(RuntimeException exc)
            { tryReconnect(exc); }
        }
        return result;
    }

    public ObjectReader makeObjectReader(ClassMetaData  cmd)
    {
        // The read side is held only while the wrapper is constructed. Failures here pass straight
        // to the caller with no reconnect attempt, unlike makeExtent, makeCollection and
        // makeObjectSet.
        sharedLockBegin();
        try { return new ReconnectingObjectReader(poetDb, cmd); }
        finally { sharedLockEnd(); }
    }

    public POETEmbeddedObjectReader makeEmbeddedReader(ClassMetaData  cmd)
    {
        sharedLockBegin();
        try { return new ReconnectingEmbeddedReader(poetDb, cmd); }
        finally { sharedLockEnd(); }
    }

    public ObjectWriter makeObjectWriter(ClassMetaData cmd)
    {
        sharedLockBegin();
        try { return new ReconnectingObjectWriter(poetDb, cmd); }
        finally { sharedLockEnd(); }
    }

    public POETEmbeddedObjectWriter makeEmbeddedWriter(ClassMetaData cmd)
    {
        sharedLockBegin();
        try { return new ReconnectingEmbeddedWriter(poetDb, cmd); }
        finally { sharedLockEnd(); }
    }

    public POETQuery makeQuery(LocalPersistenceManager  owner)
    {
        sharedLockBegin();
        try { return new ReconnectingQuery(owner); }
        finally { sharedLockEnd(); }
    }

    public TransactionAdapter makeTransaction(DatabaseAdapter  owner)
    {
        sharedLockBegin();
        try { return new ReconnectingTransaction((POETDatabase) owner); }
        finally { sharedLockEnd(); }
    }

    public TransactionAdapter makeTransaction(DatabaseAdapter  db,
        PersistenceManagerAdapter pm)
    {
        sharedLockBegin();
        try { return new ReconnectingTransaction((POETDatabase) db, (LocalPersistenceManager) pm); }
        finally { sharedLockEnd(); }
    }

    public POETCollection makeCollection(
        LocalPersistenceManager  pm, long collectionHdl, int createPolicy)
    {
        // If canRestore rejects the transaction (it is inside commit, flush, checkpoint or abort,
        // or it is flushed), a construction failure propagates without a reconnect. Otherwise
        // construction is retried after each reconnect. canRestore casts the transaction, so pm
        // must hold a ReconnectingTransaction.
        if (!canRestore((POETTransaction) pm.getTransaction()))
        {
            sharedLockBegin();
            try { return new ReconnectingCollection(pm, collectionHdl, createPolicy); }
            finally { sharedLockEnd(); }
        }
        else
        {
            for (;;)
            {
                try
                {
                    sharedLockBegin();
                    try { return new ReconnectingCollection(pm, collectionHdl, createPolicy); }
                    finally { sharedLockEnd(); }
                }
                catch (RuntimeException exc)
                {
                    tryReconnect(exc);
                }
            }
        }
    }

    public POETCollectionOfEmbedded makeCollectionOfEmbedded(
        long ownerInstanceHdlValue, String fieldName, LocalStateManager lsm)
    {
        sharedLockBegin();
        try { return new ReconnectingCollectionOfEmbedded(poetDb, ownerInstanceHdlValue, fieldName, lsm); }
        finally { sharedLockEnd(); }
    }

    public POETBlob makeBlob(LocalPersistenceManager pm, short blockType)
    {
        sharedLockBegin();
        try { return new ReconnectingBlob(pm, blockType); }
        finally { sharedLockEnd(); }
    }

    public Watch makeWatch(POETDatabase db, Object resource, int watchKind)
    {
        sharedLockBegin();
        try { return new ReconnectingWatch(db, resource, watchKind); }
        finally { sharedLockEnd(); }
    }

    public Progress makeProgress(
        POETDatabase db, Object resource)
    {
        sharedLockBegin();
        try { return new ReconnectingProgress(db, resource); }
        finally { sharedLockEnd(); }
    }

    public POETObjectSet makeObjectSet(
        LocalPersistenceManager  pm,
        long transientSetHdl)
    {
        // Retries after each reconnect just like makeExtent, but without taking the poetDb
        // monitor.
        for (;;)
        {
            try { 
                sharedLockBegin();
                try { return new ReconnectingObjectSet(pm, transientSetHdl); }
                finally { sharedLockEnd(); }
            }
            catch (RuntimeException exc)
            {
                tryReconnect(exc);
            }
        }
    }

    /**
     * handleDisconnect either returns true or throws, so a normal return here tells the calling
     * loop to try again. Any other runtime exception is rethrown as a binding runtime exception
     * with the same message.
     */
    private void tryReconnect(RuntimeException exc)
    {
        if (bindingSupport().isDisconnected(exc))
            handleDisconnect(exc);
        else throw bindingSupport().runtime(exc.getMessage(), exc).Throw();
    }

    //----------------------------------------------------------------------
    // Reconnect Methods 

    public void reconnect(
        String serverName,
        boolean privileged,
        int reconnectOpts)
    {
        // Explicit reconnect under the write side. The caller chooses the server and the restore
        // options, and unlike handleDisconnect it skips listener notification and retries.
        exclusiveLockBegin();
        try
        { 
            try
            {
                reconnectDatabase(serverName, privileged, reconnectOpts);        
            }
            finally 
            {
                // A failed native reconnect leaves the handle allocated in reconnectDatabase.
                // Freeing it here stops the next reconnect from skipping the restore step because
                // reconnectHdl is still nonzero.
                freeHandle();
            }
        }
        finally
        {
            exclusiveLockEnd();
        }
    }

    boolean handleDisconnect(RuntimeException exc)
    {
        // Read before waiting for the monitor and the write side, so any attempt another thread
        // finishes meanwhile has a later timestamp.
        long catchTime = System.currentTimeMillis();

        synchronized (poetDb) 
        {
            exclusiveLockBegin();
            try
            {
                // Example: thread A catches at 100 and thread B at 101. A reconnects and stamps
                // 150. When B enters, 150 > 101, so B returns true, or throws with A's cause,
                // without reconnecting.
                if (timeOfLastReconnectTry > catchTime)
                {
                    if (lastReconnectSucceeded)
                        return true;
                    else throw bindingSupport().disconnected(
                        null, "Implicit reconnect has failed from other thread ",
                        (Exception) lastException).Throw();
                }

                // Fires the disconnected event. It throws if a listener refuses or if this is
                // reached again from inside a listener.
                preReconnect(exc);

                try
                {
                    boolean retry;
                    // Each pass clears the shared outcome and reconnects with all three restore
                    // flags and an empty server name. On success it fires both success
                    // notifications and returns true. On failure the sink's fireReconnectFailed
                    // decides whether to try again; if it says no, a disconnected exception
                    // carrying that failure is thrown. A failed native reconnect leaves
                    // reconnectHdl set, so the next pass reuses the handle and its recorded
                    // restores.
                    do
                    {
                        LocalPersManagerFactory pmf = poetDb.getLocalPersManagerFactory();
                        EventSink sink = pmf.getEventSink();

                        try
                        {
                            lastException = null;
                            lastReconnectSucceeded = false;
                            reconnectDatabase("",
                                false, // privileged
                                RESTORE_TRANSACTIONS|RESTORE_LOCKS|RESTORE_WATCHES);
                            lastReconnectSucceeded = true;

                            /* Fire reconnect succeeded event */
                            bindingSupport().reconnectSucceeded(pmf);
                            sink.fireReconnectSucceeded(pmf, exc);

                            return true;
                        }
                        catch (RuntimeException otherExc)
                        {
                            lastException = otherExc; 
                            numFailedReconnects += 1;

                            retry = sink.fireReconnectFailed(pmf, exc, otherExc);
                            if (!retry)
                                throw bindingSupport().disconnected(
                                    null, "Implicit reconnect failed", otherExc).Throw();
                                
                        }
                        finally
                        {
                            // Stamped after the attempt, so it is later than the catch time of
                            // every thread blocked behind this one.
                            timeOfLastReconnectTry = System.currentTimeMillis();
                        }
                    }
                    while (retry);
                }
                finally { freeHandle(); }
            }
            finally
            {
                exclusiveLockEnd();
            }
        }
        // Every pass of the loop returns or throws. This throw only gives the method the ending
        // the language requires on this path.
        throw bindingSupport().internal(
                "POETReconnect.handleDisconnect: Unreachable code.", null).Throw();
    }
     
    
    //----------------------------------------------------------------------
    // Internal Operations
 
    void sharedLockBegin() 
    { POETDatabase.getReconnectMutex().beginRead(); }

    /**
     * Must pair with every sharedLockBegin; callers call it in finally.
     */
    void sharedLockEnd() 
    { POETDatabase.getReconnectMutex().endRead(); }
 
    private BindingSupport bindingSupport()
    { 
        // Fetched from the factory on each call rather than cached.
        return poetDb.getLocalPersManagerFactory().bindingSupport(); 
    }

    /** 
     * Notifies the ReconnectListener of the disconnect and checks the result.
     */
    private void preReconnect(Exception exc)
    {
        // Don't allow recursive reconnects.
        if (recursionCount > 0)
            throw bindingSupport().runtime(
                "Recursion detected. Database operations are not allowed in ReconnectListener").Throw();


        // The count is raised only for the listener callback. The finally lowers it even when the
        // listener throws or refuses, so a later disconnect is not wrongly rejected as recursive.
        recursionCount += 1;
        try
        {
            LocalPersManagerFactory pmf = poetDb.getLocalPersManagerFactory();
            EventSink sink = pmf.getEventSink();
            // A false result from the sink cancels the implicit reconnect.
            boolean result = sink.fireDisconnected(pmf, exc);
            if (!result)
            {
                throw bindingSupport().runtime(
                    "Implicit reconnect aborted by ReconnectListener").Throw();
            }
        }
        finally
        {
            recursionCount -= 1;
        }
    }

    private void exclusiveLockBegin() 
    { POETDatabase.getReconnectMutex().beginWrite();  }

    private void exclusiveLockEnd()
    { POETDatabase.getReconnectMutex().endWrite();  }

    private void allocHandle() 
    { 
        // The reconnect handle is built from the database handle, and library errors become
        // binding exceptions.
        try { reconnectHdl = ReconnectMethods._construct(poetDb.getHdl()); }
        catch(LibraryRuntimeException exc) 
        { throw ExceptionConverter.convert(exc, bindingSupport()).Throw(); }
    }

    private void freeHandle() 
    {
        // Can be called repeatedly, since 0 means nothing to free. The handle is reset to 0 only
        // after a successful destruct, so a failing destruct leaves it set.
        if (reconnectHdl != 0) 
        {
            try
            {
                ReconnectMethods._destruct(reconnectHdl);
                reconnectHdl = 0;
            }
            catch(LibraryRuntimeException exc) 
            { throw ExceptionConverter.convert(exc, bindingSupport()).Throw(); }
        }
    }

    /** 
     *  Reconnects to the POET database server.
     *  @param opts See RESTORE_* fields. 
     */ 
    private void reconnectDatabase(
        String serverName, 
        boolean priv, 
        int opts)
    {
        // opts is a bit set. RESTORE_TRANSACTIONS|RESTORE_LOCKS|RESTORE_WATCHES = 7 enables all
        // three. A value of 5 restores transactions and watches but not locks.
        boolean restoreTrans = (opts & RESTORE_TRANSACTIONS) != 0;
        boolean restoreLocks = (opts & RESTORE_LOCKS) != 0;
        boolean restoreWatches = (opts & RESTORE_WATCHES) != 0;

        // Restores are recorded only on a freshly allocated handle. A handle left over from a
        // failed attempt is reused as it is.
        if (reconnectHdl == 0)
        {
            allocHandle();

            // Lock restoration is turned off when the database uses an external lock service, even
            // if the caller asked for it.
            if (restoreLocks && poetDb.usesExternalLockService()) 
            {
                restoreLocks = false;
            }

            if (restoreTrans)
                restoreTransactions(restoreLocks);

            // Watches are restored only when the event sink is a MultiVMEventSink, because
            // restoreWatches casts the sink to read its source-to-resource maps.
            if (restoreWatches && poetDb.getLocalPersManagerFactory().getEventSink()
                    instanceof MultiVMEventSink)
                restoreWatches();
        }

        try
        { 
            // A null server name is passed to the native call as an empty string.
            if (serverName == null)
                serverName = "";
            // The default login callback is switched with setRetry before it is handed to the
            // native reconnect.
            if (callback instanceof POETDatabase.DefaultDatabaseLoginCallback)
                ((POETDatabase.DefaultDatabaseLoginCallback)callback).setRetry();
            ReconnectMethods._doReconnect(serverName, priv, callback, reconnectHdl); 
        }
        // re-map library exceptions
        catch (LibraryException exc)
        { throw ExceptionConverter.convert(exc, bindingSupport()).Throw();  }
        catch (LibraryRuntimeException exc)
        { throw ExceptionConverter.convert(exc, bindingSupport()).Throw();  }

        // Runs only after the native reconnect succeeded. This block frees the handle itself, and
        // a failure earlier leaves freeing to the caller.
        try // finally free handle
        {
            if (restoreTrans)
            {
                Iterator transIt = poetDb.activeTransactions();
                while (transIt.hasNext())
                {
                    POETTransaction trans = (POETTransaction) transIt.next();
                    // Restarts every active transaction with a live handle, not only those
                    // canRestore accepted, and restarts its shadow batch if it uses one.
                    if (trans.getHdl() != 0)
                    {
                        TransactionMethods._begin(trans.getHdl());                
                        if (trans.usesShadowBatch())
                            TransactionMethods._beginShadowBatch(trans.getHdl());
                    }
                }
            }
                
            // In ODMG mode the factory rewires its URL. Then the event sink is reset after the
            // reconnect.
            if (bindingSupport().isOdmg())
                poetDb.getLocalPersManagerFactory().rewireUrlAfterReconnect();
            
            poetDb.getLocalPersManagerFactory().getEventSink().resetAfterReconnect();
        }
        finally { freeHandle(); }
    }

    private void restoreTransactions(boolean restoreLocks)
    {
        // Records restores only for transactions that canRestore accepts. Library errors stop the
        // pass and are converted.
        Iterator transIt = poetDb.activeTransactions();
        while (transIt.hasNext())
        {
            POETTransaction trans = (POETTransaction) transIt.next();
            if (canRestore(trans))
            {
                try
                { restoreTransaction(trans, restoreLocks); }
                catch(LibraryRuntimeException exc)
                {
                    throw ExceptionConverter.convert(exc, bindingSupport()).Throw();
                }
            }
        }
    }

    static boolean canRestore(POETTransaction trans)
    {
        // True only when none of the four inside-operation flags is set and the transaction is not
        // flushed. A transaction with MASK_INSIDE_COMMIT set yields false. The cast means any
        // POETTransaction that is not a ReconnectingTransaction throws ClassCastException.
        return ((trans.getFlags() &
                ( TransactionFlags.MASK_INSIDE_COMMIT
                | TransactionFlags.MASK_INSIDE_FLUSH
                | TransactionFlags.MASK_INSIDE_CHECKPOINT
                | TransactionFlags.MASK_INSIDE_ABORT
                )) == 0) 
                && !((ReconnectingTransaction) trans).isFlushed();
    }

    /** 
     * Restores the objects of a transaction (and their locks, if necessary).
     */
    private void restoreTransaction(
        POETTransaction trans, 
        boolean restoreLocks)
    {
        // A transaction with handle 0 has no native counterpart and is skipped.
        if (trans.getHdl() != 0)
        {
            restoreObjects(trans, restoreLocks);
        }
    }
   
    private void restoreObjects(
        POETTransaction trans, 
        boolean restoreLocks)
    {
        // Groups the state managers by the pt lock code found for them. Each group is later
        // restored with one native call.
        Map sharedLocks = new HashMap();
        LocalPersistenceManager pm = trans.getLocalPersistenceManager();
        Iterator objIt = pm.allObjectsIterator();
        
        List objs = new ArrayList();
        
        while (objIt.hasNext())
        {
            LocalStateManager lsm = (LocalStateManager) objIt.next();

            // When restoreLocks is false, objs stays empty and the first _restoreLocks call below
            // gets zero-length arrays.
            if (restoreLocks && lsm.getLocks() != 0) 
            {
                objs.add(lsm);
                // The lock bits with 0x10 cleared are mapped through getPtLock. For example, locks
                // 0x13 are looked up as 0x03. A nonzero result puts the object into that code's
                // group.
                int sharedLock = trans.getPtLock(lsm.getLocks() & ~0x10);
                if (sharedLock != 0)
                {
                    Integer key = new Integer(sharedLock);
                    Collection sharedObjects = (Collection) sharedLocks.get(key);
                    if (sharedObjects == null)
                    {
                        sharedObjects = new ArrayList();
                        sharedLocks.put(key, sharedObjects);
                    }
                    sharedObjects.add(lsm);
                }
            }
        }
        /* restore locks of all locked objects */
        {
            // First call: lock code 0 with every locked object of the transaction.
            OIDArray oids = new OIDArray(objs);
            ReconnectMethods._restoreLocks(
                0, 
                oids.blkIds, oids.lVals, oids.hVals, oids.classIds,
                poetDb.getHdl(),
                trans.getHdl(),
                reconnectHdl);
        }

        /* restore shared locks */
        if (restoreLocks)
        {
            // Then one call per distinct lock code with that code's objects, so an object can be
            // named in two calls.
            Iterator setIt = sharedLocks.entrySet().iterator();
            while (setIt.hasNext())
            {
                Map.Entry entry = (Map.Entry) setIt.next();
                int pt_lock = ((Integer) entry.getKey()).intValue();
                Collection sharedLocked = (Collection) entry.getValue();
                
                OIDArray oids = new OIDArray(sharedLocked);
                // Clearing is harmless because the ids were already copied into the arrays.
                sharedLocked.clear();
                ReconnectMethods._restoreLocks(
                    pt_lock, 
                    oids.blkIds, oids.lVals, oids.hVals, oids.classIds,
                    poetDb.getHdl(),
                    trans.getHdl(),
                    reconnectHdl);
            }
        }
    }
    
    /** Restore all watches. */
    private void restoreWatches()
    {
        MultiVMEventSink sink = (MultiVMEventSink) 
            poetDb.getLocalPersManagerFactory().getEventSink();

        // Operation watches and concurrency watches are restored in separate passes, each with its
        // own mode set.
        restoreWatches(sink.getOperationsSource2Resource(), 13);
        restoreWatches(sink.getConcurrencySource2Resource(), 48);
    }

    /** 
     * Restore all watches (for specified watch mode).
     * @param s2rMap source to resource map
     * @param mode POET watch mode set
     */
    private void restoreWatches(Map s2rMap, int mode)
    {
        Watch watch = null;
        int sz = s2rMap.size();
        List objs = new ArrayList();
        List extents = new ArrayList();
        List roots = new ArrayList();
        // restore watches
        for (Iterator s2rMapIt = s2rMap.entrySet().iterator(); s2rMapIt.hasNext(); )
        {
            // Each entry's key picks the native call, and its value must be a Watch. The type
            // checks are independent ifs, so a key matching several types triggers each matching
            // restore. A key of none of these types is skipped.
            Map.Entry entry = (Map.Entry) s2rMapIt.next();
            Object key = entry.getKey();

            // A value that is not a Watch ends the restore with a runtime error that names the
            // value's class.
            try { watch = (Watch) entry.getValue(); }
            catch (ClassCastException exc)
            {
                throw bindingSupport().runtime("Reconnect internal error: " + 
                    "Unexpected resource class " + 
                    entry.getValue().getClass().getName() + " for OperationEventSupport").Throw();
            }
            if (key instanceof Referencable)
            {
                Referencable referencable = (Referencable) key;
                ReconnectMethods._restoreObjectWatch(
                    watch.getHdl(), mode,
                    referencable._pt_getBlkId(), referencable._pt_getLVal(), 
                    referencable._pt_getHVal(), referencable._pt_getClassId(),
                    poetDb.getHdl(), reconnectHdl);
            }
            if (key instanceof JDOExtent)
            {
                // JDOExtent and Class keys both become extent watches identified by class name.
                String cls = ((JDOExtent) key).getCandidateClass().getName();
                ReconnectMethods._restoreExtentWatch(
                    watch.getHdl(), mode,
                    cls,
                    poetDb.getHdl(), reconnectHdl);
            }
            if (key instanceof Class)
            {
                String cls = ((Class) key).getName();
                ReconnectMethods._restoreExtentWatch(
                    watch.getHdl(), mode,
                    cls,
                    poetDb.getHdl(), reconnectHdl);
            }
            if (key instanceof String)
            {
                ReconnectMethods._restoreRootWatch(
                    watch.getHdl(), mode,
                    (String) key, 
                    poetDb.getHdl(), reconnectHdl);
            }
        }
    }
        
    /** Allows passing an array of object ids to native methods. */ 
    static class OIDArray 
    {
        /**
         * Four parallel arrays: index i in all of them together forms one object id for the native
         * lock call.
         */
        int[] blkIds;
        int[] lVals;
        short[] hVals;
        int[] classIds;

        OIDArray(int sz)
        {
            blkIds = new int[sz];
            lVals = new int[sz];
            hVals = new short[sz];
            classIds = new int[sz];
        }

        OIDArray(Collection objs)
        {
            // Fills the arrays in the collection's iteration order. A collection of 3 gives arrays
            // of length 3 filled at indices 0 to 2. Every element must be a LocalStateManager.
            this(objs.size());
            int i = 0;
            for (Iterator it = objs.iterator(); it.hasNext(); i++)
                put(i, (LocalStateManager) it.next());
        }

        void put(int i, LocalStateManager lsm)
        {
            Identifiable id = lsm.getId();
            blkIds[i] = id._pt_getBlkId();
            lVals[i] = id._pt_getLVal();
            hVals[i] = id._pt_getHVal();
            classIds[i] = lsm.getClassId();
        }
        
        void put(int i, Referencable ref)
        {
            blkIds[i] = ref._pt_getBlkId();
            lVals[i] = ref._pt_getLVal();
            hVals[i] = ref._pt_getHVal();
            classIds[i] = ref._pt_getClassId();
        }
    } 

}
