package com.midaza.rt.db;

import com.midaza.jdo.Locks;
import com.midaza.product.Product;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.util.container.MapOfIntToObject;
import com.midaza.rt.util.container.PropertyChecker;
import com.bralevo.core.common.ExceptionWrapper;
import com.bralevo.spi.BoundToTransaction;
import com.bralevo.spi.ExtendedTransaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;
import javax.transaction.Status;
import javax.transaction.Synchronization;

public abstract class LocalTransaction extends TransactionFlags implements TransactionAdapter, Transaction, ExtendedTransaction {
    private static final boolean DEBUG = false;
    private static int txnId = 0;

    protected static PropertyChecker checker = new PropertyChecker();

    /**
     * Isolation levels run from 0 to 3; setProperties throws outside that range.
     */
    private static final int DEFAULT_ISOLATION_LEVEL = 2;

    /**
     * Values of the optimistic field; only OPTIMISTIC_DISABLED means pessimistic.
     */
    static final int OPTIMISTIC_JDO = 1;
    static final int OPTIMISTIC_REPEATABLE_READ = 2;
    static final int OPTIMISTIC_NO_LOST_UPDATES = 3;
    static final int OPTIMISTIC_DISABLED = 0;

    /**
     * Synchronization on this will insure that transaction calls are thread save.
     */
    protected final Object syncObject = new Object();

    /**
     * This PersistenceManager under which this transaction is running.
     */
    private LocalPersistenceManager pcManager;

    private Bookkeeper bookkeeper;

    private String name;

    private List dependants;

    private LockService lockService;

    private int flags;

    private short priority;

    private byte isolationLevel;

    private int autoFlush;

    private boolean reuseFromPersistenceManager, forceReadLocks, ignoreCacheRead, ignoreCache;

    private int optimistic;

    private int lockTimeOut;

    private int lockRetry;

    private MapOfIntToObject classId2Flags;

    private Properties properties;

    private Exception lastException;

    // register all property keys accepted by setProperties
    static {
        // setProperties rejects any key not in this list.
        String[] validKeys = {STR_RESTORE_ON_ABORT, STR_SHARE_THREAD, STR_READ_AFTER_TERMINATE, STR_READ_AFTER_DELETE,
                STR_WRITE_AFTER_TERMINATE, STR_READ_ONLY, STR_NULL_OUT_NON_PERSISTENT, STR_PRIORITY,
                STR_ISOLATION_LEVEL, STR_DOWNGRADE_LOCKS_ON_CHECKPOINT, STR_AUTO_FLUSH, STR_GENERIC_FACTORY,
                STR_RESTORENEWBOUNDOBJECTSONABORT, STR_UNLOCK_WHEN_DROPPED, STR_CLEAR_OBJECTS, STR_ENABLE_FLUSH,
                STR_SHADOW_INDEX, STR_REUSE_FROM_OBJECTMANAGER, STR_LOCK_TIME_OUT, STR_LOCK_RETRY, STR_FORCE_READ_LOCKS,
                STR_IGNORE_CACHE, STR_IGNORE_CACHE_READ, STR_OPTIMISTIC, STR_DELETE_DEPENDENT,
                STR_SUPPRESS_DELETE_CALLBACKS};
        checker.addValidKeys(validKeys);
    }

    /**
     * Returns an object that can be used for thread synchronization.
     */
    public final Object getSyncObject() {
        return syncObject;
    }

    /**
     * Replaced on each outermost begin, so a reference kept across transactions points to an
     * earlier transaction's bookkeeper.
     */
    final Bookkeeper getBookkeeper() {
        return bookkeeper;
    }

    protected LocalTransaction(LocalPersistenceManager pcManager) {
        this.pcManager = pcManager;
        // A bookkeeper exists from construction, so getLevel() returns 0 before the first begin;
        // initialize() replaces it.
        bookkeeper = new Bookkeeper(this);
    }

    /**
     * Get the name of this transaction.
     * 
     * @return The name set by the last call to <code>setName</code>.
     */
    public final String getName() {
        return name;
    }

    /**
     * Set the name of this transaction.
     * 
     * @param name
     *            The new name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Flags used internally.
     */
    public final int getFlags() {
        return flags;
    }

    /**
     * Get the priority of transaction. The default priority is <b>0</b>.
     * 
     * @return The priority of this transaction.
     */
    public final short getPriority() {
        return priority;
    }

    /**
     * Get the time for lock waiting.
     */
    public final int getLockTimeOut() {
        return lockTimeOut;
    }

    /**
     * Get the number of lock retries.
     */
    public final int getLockRetry() {
        return lockRetry;
    }

    /**
     * Get the isolation level. Possible values are <b>0</b> to <b>3</b>; the default is <b>2</b>.
     * 
     * @return The isolation level of this transaction.
     */
    public final byte getIsolationLevel() {
        return isolationLevel;
    }

    /**
     * true if the object cache must not be used, caution should be used if set to true!
     */
    public final boolean hasIgnoreCache() {
        return ignoreCache;
    }

    /**
     * true if the object cache must not be used for read.
     */
    public final boolean hasIgnoreCacheRead() {
        return ignoreCacheRead;
    }

    /**
     * @return The auto flush setting of this transaction.
     */
    public final int getAutoFlush() {
        return autoFlush;
    }

    /**
     * @return <CODE>true</CODE> if read locks are forced.
     */
    public final boolean getForceReadLocks() {
        return forceReadLocks;
    }

    /**
     * Get the nesting level. This is the number of nested transactions. <B>1</B> means, that the transaction runs on
     * the top level, <B>2</B> means, that a nested transaction is active, etc. A value of <B>0</B> means, that the
     * transaction has not been started.
     */
    public final int getLevel() {
        return bookkeeper.getLevel();
    }

    /**
     * Check, if the transaction is active.
     * 
     * @return <b>true</b> if {@link #begin} has been called and no commit/rollback has been executed after that (no
     *         matter how often).
     * @see #begin
     * @see #commit
     * @see #rollback
     * @see #getLevel
     * @see #isActiveOrFinishing()
     */
    public final boolean isActive() {
        return getLevel() > 0;
    }

    /**
     * Check, if the transaction is active or is currently aborting, committing or checkpointing.
     * 
     * @see #getLevel
     * @see #isActive()
     */
    public boolean isActiveOrFinishing() {
        // Also true while a commit, abort or checkpoint is running, even after the level has
        // already dropped to 0.
        return getLevel() > 0
                || (flags & MASK_INSIDE_ABORT) != 0
                || (flags & MASK_INSIDE_COMMIT) != 0
                || (flags & MASK_INSIDE_CHECKPOINT) != 0;
    }

    /**
     * Utility to shorten:
     * 
     * {@code pcManager.bindingSupport()}
     */
    public final BindingSupport bindingSupport() {
        return pcManager.bindingSupport();
    }

    /**
     * Utility to shorten:
     * 
     * {@code pcManager.bindingSupport()}
     */
    public final BindingSupport exception() {
        return pcManager.bindingSupport();
    }

    /*-----------------------------------------------------------
     Synchronization callbacks
    //-----------------------------------------------------------*/

    Synchronization syncCallback = null;

    /**
     * False between beforeCompletion and afterCompletion of the outermost commit.
     */
    boolean syncChangeAllowed = true;

    /**
     * Specify a synchronization callback for use in a full Java EE environment.
     * 
     * @param callback
     *            The synchronization callback instance.
     */
    public final void setSynchronization(Synchronization callback) {
        if (syncChangeAllowed) {
            syncCallback = callback;
        } else
            throw exception().syncChangeNotAllowed().Throw();
    }

    /**
     * Returns the Synchronization instance registered for this Transaction instance.
     * 
     * @return The registered Synchronization instance.
     */
    public final Synchronization getSynchronization() {
        return syncCallback;
    }

    /**
     * With before true, calls beforeCompletion, then blocks setSynchronization until the matching
     * after call. With before false, unblocks first, then calls afterCompletion with
     * STATUS_COMMITTED or STATUS_ROLLEDBACK according to commit.
     */
    protected final void completionSynchronization(boolean before, boolean commit) {
        if (before) {
            if (syncCallback != null)
                syncCallback.beforeCompletion();
            syncChangeAllowed = false;
        } else {
            syncChangeAllowed = true;
            if (syncCallback != null)
                syncCallback.afterCompletion(commit ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK);
        }
    }

    /**
     * Get the PersistenceManager that created this transaction.
     * 
     * @return The local PersistenceManager instance.
     */
    public final PersistenceManager getPersistenceManager() {
        return pcManager;
    }

    public final LocalPersistenceManager getLocalPersistenceManager() {
        return pcManager;
    }

    /**
     * Shortcut for <CODE>exception().transactionIsReadonly(msg)</CODE>.
     */
    private final ExceptionWrapper readonlyEx(String msg) {
        return pcManager.bindingSupport().transactionIsReadonly(msg);
    }

    /**
     * Shortcut for <CODE>exception().runtime(msg)</CODE>.
     */
    public final ExceptionWrapper runtime(String msg) {
        return pcManager.bindingSupport().runtime(msg);
    }

    /**
     * Shortcut for <CODE>exception().runtime(msg,cause)</CODE>.
     */
    protected final ExceptionWrapper runtime(String msg, Exception cause) {
        return pcManager.bindingSupport().runtime(msg, cause);
    }

    /**
     * Ask if the transaction is read-only.
     * 
     * @return <B>true</B> if the transaction was started as read only.
     */
    public final boolean isReadOnly() {
        return (getFlags() & MASK_READ_ONLY) != 0;
    }

    public final boolean isEmpty() {
        return bookkeeper.isEmpty();
    }

    /**
     * Get a short description of the transaction.
     */
    public String toString() {
        String name = getName();
        if (name == null)
            name = "<unnamed>";
        String s = "transaction " + name + " on " + pcManager.getDatabase().toString();
        if (getPriority() != 0)
            s += " (priority " + getPriority() + ")";
        return s;
    }

    /*-----------------------------------------------------------
     TRANSACTION PROPERTIES
    //-----------------------------------------------------------*/

    /**
     * Get the properties assigned to this transaction.
     * 
     * @return The <code>Properties</code> instance. The properties can be modified directly.
     */
    public final Properties getProperties() {
        // Created lazily. A list obtained here affects the flags only once it is passed to
        // setProperties.
        if (properties == null)
            properties = new Properties();
        return properties;
    }

    /**
     * Rebuilds all flags from the factory defaults, then overrides them from prop when it is not
     * null. With a null prop, priority, isolation level, lock settings, auto flush and cache
     * settings keep their previous values. Throws for any key not registered in the static block,
     * and through setOptimistic while a transaction is active.
     */
    public void setProperties(Properties prop) {
        properties = prop;

        // set initial values
        flags = 0;
        if (pcManager.getPersistenceManagerFactory().getRetainValues())
            flags |= MASK_READ_AFTER_TERMINATE;
        if (pcManager.getPersistenceManagerFactory().getNontransactionalWrite())
            flags |= MASK_WRITE_AFTER_TERMINATE;
        this.setRestoreValues(pcManager.getPersistenceManagerFactory().getRestoreValues());
        // This goes through the level check, so setProperties fails while a transaction is active.
        setOptimistic(pcManager.getPersistenceManagerFactory().getOptimistic());
        // read property list, if set.

        if (properties != null) {

            String badKey = checker.findInvalidKey(prop);
            if (badKey != null)
                throw runtime("invalid key '" + badKey + "' in transaction property list").Throw();

            setRestoreOnAbort(getBooleanProperty(STR_RESTORE_ON_ABORT, pcManager.getPersistenceManagerFactory()
                    .getRestoreValues()));

            boolean shareThread = getBooleanProperty(STR_SHARE_THREAD, false);
            // Null leaves the factory default set above; an unrecognised value disables optimistic
            // mode.
            setOptimistic(properties.getProperty(STR_OPTIMISTIC));

            if (shareThread)
                flags |= MASK_SHARE_THREAD;
            else
                flags &= ~MASK_SHARE_THREAD;

            if (getBooleanProperty(STR_READ_AFTER_TERMINATE, pcManager.getPersistenceManagerFactory().getRetainValues()))
                flags |= MASK_READ_AFTER_TERMINATE;
            else
                flags &= ~MASK_READ_AFTER_TERMINATE;

            if (getBooleanProperty(STR_READ_AFTER_DELETE, false))
                flags |= MASK_READ_AFTER_DELETE;
            else
                flags &= ~MASK_READ_AFTER_DELETE;

            // True also turns on read-after-terminate. False clears neither bit, so the factory
            // defaults set above stay.
            if (getBooleanProperty(STR_WRITE_AFTER_TERMINATE, false))
                flags |= MASK_READ_AFTER_TERMINATE | MASK_WRITE_AFTER_TERMINATE;

            if (getBooleanProperty(STR_READ_ONLY, false))
                flags |= MASK_READ_ONLY;
            else
                flags &= ~MASK_READ_ONLY;

            if (getBooleanProperty(STR_NULL_OUT_NON_PERSISTENT, false))
                flags |= MASK_NULL_OUT_NON_PERSISTENT;
            else
                flags &= ~MASK_NULL_OUT_NON_PERSISTENT;

            if (getBooleanProperty(STR_DOWNGRADE_LOCKS_ON_CHECKPOINT, false))
                flags |= MASK_DOWNGRADE_LOCKS_ON_CHECKPOINT;
            else
                flags &= ~MASK_DOWNGRADE_LOCKS_ON_CHECKPOINT;

            if (getBooleanProperty(STR_UNLOCK_WHEN_DROPPED, true))
                flags |= MASK_UNLOCK_WHEN_DROPPED;
            else
                flags &= ~MASK_UNLOCK_WHEN_DROPPED;

            if (getBooleanProperty(STR_CLEAR_OBJECTS, false))
                flags |= MASK_CLEAR_OBJECTS;
            else
                flags &= ~MASK_CLEAR_OBJECTS;

            if (getBooleanProperty(STR_ENABLE_FLUSH, false))
                flags |= MASK_ENABLE_FLUSH;
            else
                flags &= ~MASK_ENABLE_FLUSH;

            // Shadow index also enables flush; false clears only the shadow-index bit.
            if (getBooleanProperty(STR_SHADOW_INDEX, false))
                flags |= MASK_SHADOW_INDEX | MASK_ENABLE_FLUSH;
            else
                flags &= ~MASK_SHADOW_INDEX;

            if (getBooleanProperty(STR_SUPPRESS_DELETE_CALLBACKS, false))
                flags |= MASK_SUPPRESS_DELETE_CALLBACKS;
            else
                flags &= ~MASK_SUPPRESS_DELETE_CALLBACKS;

            // Defaults when a key is absent: priority 0, isolation level 2, lock time-out and
            // retry -1, auto flush 250. Non-numeric text throws NumberFormatException.
            priority = Short.parseShort(properties.getProperty(STR_PRIORITY, "0"));
            isolationLevel = Byte.parseByte(properties.getProperty(STR_ISOLATION_LEVEL, "" + DEFAULT_ISOLATION_LEVEL));
            lockTimeOut = Integer.parseInt(properties.getProperty(STR_LOCK_TIME_OUT, "-1"));
            lockRetry = Integer.parseInt(properties.getProperty(STR_LOCK_RETRY, "-1"));
            // Checked after parsing into a byte, so "4" reaches this check while "300" already
            // fails in Byte.parseByte.
            if (isolationLevel < 0 || isolationLevel > 3)
                throw runtime("invalid isolation level").Throw();
            autoFlush = Integer.parseInt(properties.getProperty(STR_AUTO_FLUSH, "250"));
            forceReadLocks = getBooleanProperty(STR_FORCE_READ_LOCKS, false);
            setRestoreNewBoundObjectsOnAbort(getBooleanProperty(STR_RESTORENEWBOUNDOBJECTSONABORT, pcManager
                    .getPersistenceManagerFactory().getRestoreValues()));
            reuseFromPersistenceManager = getBooleanProperty(STR_REUSE_FROM_OBJECTMANAGER, false);

            ignoreCache = getBooleanProperty(STR_IGNORE_CACHE, false);
            ignoreCacheRead = false;
            // Default for ignoreCacheRead: true when the whole cache is ignored, or at isolation
            // level 0 without forced read locks (level 0 with forceReadLocks false gives true). An
            // explicit property overrides this either way.
            if (ignoreCache || ((isolationLevel == 0) && (!forceReadLocks)))
                ignoreCacheRead = true;
            ignoreCacheRead = getBooleanProperty(STR_IGNORE_CACHE_READ, ignoreCacheRead);
        }
    }

    /**
     * Accepts "true" or "false" in any letter case; other text such as "yes" or "1" throws. Only
     * called while properties is not null.
     */
    private boolean getBooleanProperty(String key, boolean defVal) {
        String f = Boolean.FALSE.toString();
        String t = Boolean.TRUE.toString();
        String s = properties.getProperty(key, defVal ? t : f);
        // try intern'd constants and case-independent compare for other values
        if (s == t || s.equalsIgnoreCase(t)) {
            return true;
        } else if (s == f || s.equalsIgnoreCase(f)) {
            return false;
        }
        throw runtime("Invalid value '" + s + "' for Boolean transaction property " + key).Throw();
    }

    /*-----------------------------------------------------------
     Transaction flags
    //-----------------------------------------------------------*/

    final void setFlag(int aFlag, boolean set) {
        if (set)
            flags |= aFlag;
        else
            flags &= ~aFlag;
    }

    private final boolean getFlag(int aFlag) {
        return (getFlags() & aFlag) != 0;
    }

    /**
     * Replaces the processing mode. All MASK_PROCESSING bits are cleared first, so only one mode
     * is set at a time, and 0 clears it. The argument is expected to lie within MASK_PROCESSING.
     */
    private final void setProcessing(int processing) {
        flags &= ~MASK_PROCESSING;
        flags |= processing;
    }

    /**
     * Register an object connector with the transaction. The callback is used to notify the object connector about the
     * state of the transaction.
     * 
     * @param tx
     *            The object connector.
     */
    public final void register(BoundToTransaction tx) {
        // The list is created on first use. Duplicates are kept, so a connector registered twice
        // is notified twice, and unregister removes one occurrence.
        synchronized (syncObject) {
            if (dependants == null)
                dependants = new ArrayList();
            dependants.add(tx);
        }
    }

    /**
     * To be called to dis-associate an object connector from the transaction.
     * 
     * @param tx
     *            The object connector.
     */
    public final void unregister(BoundToTransaction tx) {
        synchronized (syncObject) {
            if (dependants == null)
                return;
            dependants.remove(tx);
        }
    }

    /*---------------------------------------------------------------------
     Asserts
    //---------------------------------------------------------------------*/

    protected void checkPM() {

        if (this.getPersistenceManager().isClosed()) {
            throw runtime("PersistenceManager is inactive. " + this).Throw();
        }

    }

    private final void assertModifiable() {
        if (isReadOnly())
            throw readonlyEx("tried to modify in read-only " + this).Throw();
    }

    /**
     * Throw an exception if the transaction is inactive.
     */
    public final void assertActive() {
        checkPM(); // must be checked in case PersistenceManager was closed
        // Checked in order: manager open, level above 0, not yet prepared.
        if (!isActive()) {
            throw bindingSupport().inactiveTransaction(toString(), "inactive transaction.").Throw();
        }
        if ((getFlags() & MASK_PREPARED) != 0)
            throw bindingSupport().inactiveTransaction(toString(), "already prepared.").Throw();

    }

    /**
     * Throw an exception if the transaction is being processed.
     */
    final void assertNotProcessing() {
        checkPM(); // must be checked in case PersistenceManager was closed
        if ((flags & MASK_PROCESSING) != 0)
            throw runtime(toString() + " reentered during processing").Throw();

    }

    /*---------------------------------------------------------------------
     Static collections
    //---------------------------------------------------------------------*/

    /**
     * Assign a transaction-local name to an object. May only be called for active transactions.
     * 
     * @param object
     *            An instance of any persistence capable class or <b>null</b>.
     * @param alias
     *            The name the object should be bound to. If the name <code>alias</code> is <b>null</b>, this is a
     *            simple <code>makePersistent(object)</code>.
     * @see #lookup
     * @see #getObjectNames
     */
    public final void bind(Object object, String alias) {
        assertActive();
        assertModifiable();
        // A null alias only makes the object persistent. A null object with an alias still reaches
        // bookkeeper.bind but is not made persistent.
        if (alias != null)
            bookkeeper.bind(object, alias);
        if (object != null)
            pcManager.makePersistent(object);
    }

    /**
     * Get the PersistenceCapable instance bound to a name.
     * 
     * @param alias
     *            The name that was bound to an object.
     * @return The object.
     * @see #bind
     * @see #getObjectNames
     */
    public final Object lookup(String alias) {
        // Lookup needs an active transaction but not a writable one.
        assertActive();
        return bookkeeper.lookup(alias);
    }

    /**
     * Remove a name from the list of bound objects.
     * 
     * @param alias
     *            The name that should be removed.
     * @see #bind
     * @see #getObjectNames
     * @see #lookup
     */
    public final void unbind(String alias) {
        assertActive();
        assertModifiable();
        bookkeeper.unbind(alias);
    }

    public final Iterator getObjectNames() {
        return bookkeeper.getObjectNames();
    }

    public final boolean canAwakeWithObjectManager(PersistenceCapable obj) {

        // The object argument is not used; the answer depends only on the manager being reusable.
        return pcManager != null && pcManager.isReusable();
    }

    /*---------------------------------------------------------------------
     Locking
    //---------------------------------------------------------------------*/

    /**
     * Lock an object (acquire or upgrade lock). The lock is set even if the transaction is optimistic.
     * 
     * @param obj
     *            Either an object reference or any instance of a PersistenceCapable class.
     * @param lockFlags
     *            Lock flags.
     * @see #setClassLock
     */
    public final void lock(Object obj, int lockFlags) {
        PersistenceCapable persistenceCapable = pcManager.cast2persistent(obj);
        if ((getPersistenceManager().currentTransaction() != this) && (!canAwakeWithObjectManager(persistenceCapable))) {
            throw bindingSupport().transactionConflict(persistenceCapable).Throw();
        }
        LocalStateManager sm = pcManager.getLocalStateManager(persistenceCapable);
        if (sm == null) {
            throw bindingSupport().objectIsTransient(persistenceCapable).Throw();
        }
        // ignoreOptimistic is true, so the lock is taken even in an optimistic transaction.
        setLock(sm, (short) lockFlags, true);
        // When this is not its manager's current transaction and the manager is reusable, the
        // object is awakened after the lock is set.
        if ((getPersistenceManager().currentTransaction() != this) && canAwakeWithObjectManager(persistenceCapable)) {
            pcManager.awake(persistenceCapable);
        }
    }

    /**
     * Lock all objects delivered by an iterator. This method is just a shorthand for lock(obj,lockFlags) for all
     * objects.
     * 
     * @param iter
     *            An iterator delivering only objects and no primitive data.
     * @param lockFlags
     *            Lock flags.
     * @see #lock
     * @see #setLock
     * @see #setClassLock
     */
    public final void lockAll(Iterator iter, int lockFlags) {
        // Stops at the first failing lock; locks already set stay.
        while (iter.hasNext())
            lock(iter.next(), lockFlags);
    }

    /**
     * Lock an object (acquire or upgrade lock).
     * 
     * @param lockType
     *            The lock type to acquire.
     * @see #setClassLock
     */
    final void setLock(LocalStateManager aStateManager, short lockType, boolean ignoreOptimistic) {
        // Optimistic transactions take no object locks unless the caller passes ignoreOptimistic,
        // as lock() does.
        if (isOptimistic() && !ignoreOptimistic) {
            // no lock at all in Optimistic Txn
            return;
        }

        if (!aStateManager.isLocked(lockType)) {
            // The try-lock event and the lock service request come before the local mark, so if
            // the service throws, the state manager is not marked as holding the lock.
            if (lockService != null) {
                LocalPersistenceManager lpm = pcManager;
                lpm.getEventSink().fireTryLock(lpm, aStateManager.getPersistenceCapable(), lockType);
                lockService.setLock(aStateManager, lockType);
            }
            // Without a lock service, the lock is only recorded on the state manager.
            aStateManager.setLock(lockType);
        }

    }

    /**
     * Explicitly acquires a read lock if the lock service doesn't support implicit read locks.
     */
    final void acquireExplicitReadLock(LocalStateManager aStateManager) {
        // For a given lock service, only one of the two read-lock methods acts. This one acts when
        // implicit read locks are unsupported, and goes through setLock, so optimistic
        // transactions skip it.
        if (lockService != null && !lockService.supportsImplicitReadLocks()) {
            setLock(aStateManager, (short) Locks.READ, false);
        }
    }

    /**
     * Marks an implicit read lock, if the lock service supports it.
     */
    final void acquireImplicitReadLock(LocalStateManager aStateManager) {
        // Here the lock is only marked on the state manager; the lock service is not called.
        if (lockService != null && lockService.supportsImplicitReadLocks()) {
            // do NOT lock, if transaction is optimistic!
            if (!isOptimistic())
                aStateManager.setLock((short) Locks.READ);

        }

    }

    /**
     * Release a lock
     * 
     * @param lockType
     *            type to release
     */
    final void unsetLock(LocalStateManager aStateManager, short lockType) {

        // Releasing a lock that is not held does nothing.
        if (aStateManager.isLocked(lockType)) {
            if (lockService != null)
                lockService.unsetLock(aStateManager, lockType);
            aStateManager.unsetLock(lockType);
        }
    }

    /*---------------------------------------------------------------------
     Shared stuff
    //---------------------------------------------------------------------*/

    /**
     * Declare an extent for a class lock.
     * 
     * @param aClassId
     * @param lockType
     *            The lock type to acquire for the class.
     * @see #lock
     * @see #setLock
     */
    public final void setClassLock(int aClassId, short lockType) {
        // Class locks are requested only when a lock service exists and the per-class map was
        // created. initialize() creates that map only at isolation level 3 or higher; otherwise
        // this returns without effect.
        if (lockService == null)
            return;

        ClassManager classManager = pcManager.getClassManager();
        if (classId2Flags != null) {
            // One short per class records the lock types already requested, so each type reaches
            // the lock service once per class per transaction.
            short[] clockFlags = (short[]) classId2Flags.get(aClassId);
            if (clockFlags == null) {
                clockFlags = new short[1];
                classId2Flags.put(aClassId, clockFlags);
            }
            if ((clockFlags[0] & lockType) == 0) {
                lockService.setClassLock((short) aClassId, lockType);
                clockFlags[0] = (short) (clockFlags[0] | lockType);
                // Lock type Locks.WRITE is also requested on each base class in turn, stopping
                // after the class whose metadata reports isJavaLangObject. For C extends B,
                // requests go to C, then B, then on up to that root.
                if (lockType == Locks.WRITE) {
                    ClassMetaData cmd = classManager.getClassMetaData(aClassId);
                    if (!cmd.isJavaLangObject()) {
                        setClassLock(cmd.getBaseClass().getClassId(), lockType);
                    }
                }
            }
        }
    }

    final void writeLock(LocalStateManager sm) {
        assertModifiable();
        setLock(sm, (short) Locks.WRITE, false);
    }

    final void deleteLock(LocalStateManager sm) {
        assertModifiable();
        setLock(sm, (short) Locks.DELETE, false);
        // Besides the object lock, the object's class gets lock type Locks.WRITE, the same type
        // writeLock uses for objects.
        setClassLock((short) sm.getClassId(), (short) Locks.WRITE);
    }

    /*---------------------------------------------------------------------
     Methods called on level 1
    //---------------------------------------------------------------------*/

    /**
     * Get the number of modified objects.
     * 
     * @return The number of objects modified.
     * @see #begin
     * @see #commit
     */
    public int modifiedObjects() {
        assertNotProcessing();
        return bookkeeper.modifiedObjects();
    }

    /**
     * Get the number of objects that were deleted.
     * 
     * @return The number of deletions.
     * @see #begin
     * @see #commit
     */
    public int deletedObjects() {
        assertNotProcessing();
        return bookkeeper.deletedObjects();
    }

    public final Iterator getModifiedObjects() {
        assertNotProcessing();
        return bookkeeper.getModifiedObjects();
    }

    public final Iterator getDeletedObjects() {
        assertNotProcessing();
        return bookkeeper.getDeletedObjects();
    }

    public final Iterator getInsertedObjects() {
        assertNotProcessing();
        return bookkeeper.getInsertedObjects();
    }

    public final Iterator getNotCleanObjects() {
        assertNotProcessing();
        return bookkeeper.getNotCleanObjects();
    }

    final void bind(LocalStateManager sm) {
        assertModifiable();
        PersistenceCapable obj = sm.getPersistenceCapable();

        LocalTransaction otherTx = sm.getTransaction();
        // The else-if chain is nested under this test. Objects already in this transaction, or in
        // a read-only transaction on the same database, return without a class lock. The class
        // lock below is taken when the object has no transaction or was awakened in this manager.
        if (otherTx != null)
            if (otherTx == this) // re-attach to own tx ?
                return;
            else if (otherTx.isReadOnly() && // re-attach to read-only tx ?
                    otherTx.pcManager.getDatabase().equals(pcManager.getDatabase()))
                return;
            else if (pcManager != null && pcManager.isReusable()) {
                pcManager.awake(obj);
            } else {
                // already persistent in other transaction -> conflict!
                throw bindingSupport().transactionConflict(obj).Throw();
            }

        setClassLock(sm.getClassId(), (short) Locks.WRITE);
    }

    /**
     * Called when an object is dropped, if the transaction cache is automatically purged.
     * 
     * @param sm
     *            The state manager of the object.
     */
    public void release(LocalStateManager sm) {
        // while processing, all locks of the state manager are simply cleared
        if (isProcessing()) {
            // While processing, locks are cleared through the state manager rather than released
            // one by one through unsetLock.
            sm.clearLocks();
        } else {
            // Otherwise, locks are released only when unlock-when-dropped is set, which
            // setProperties defaults to true. Each type goes through unsetLock, from the highest
            // value down.
            if ((getFlags() & MASK_UNLOCK_WHEN_DROPPED) != 0) {
                unsetLock(sm, (short) Locks.DELETE);
                unsetLock(sm, (short) Locks.WRITE);
                unsetLock(sm, (short) Locks.UPGRADE);
                unsetLock(sm, (short) Locks.READ);
                unsetLock(sm, (short) Locks.DELETE_2);
                unsetLock(sm, (short) Locks.WRITE_2);
                unsetLock(sm, (short) Locks.UPGRADE_2);
                unsetLock(sm, (short) Locks.READ_2);
            }
        }
    }

    /*---------------------------------------------------------------------
     Adapter methods called on level 1
    //---------------------------------------------------------------------*/

    protected final void initialize() {

        // Runs only when the outermost transaction begins. It creates a fresh bookkeeper, a new
        // lock service from the database and, at isolation 3 or higher with a lock service, the
        // class-lock map.
        bookkeeper = new Bookkeeper(this);

        LocalDatabase database = pcManager.getDatabase();
        lockService = database.createLockService(this);
        if (lockService != null && getIsolationLevel() >= 3)
            classId2Flags = new MapOfIntToObject();

        if (reuseFromPersistenceManager)
            pcManager.reuseObjects();

        database.registerTxn(this);
    }

    protected void terminate() {

        boolean commited = false;

        // Both the abort and commit bits are tested, so the processing mode the caller set decides
        // whether _abort() or _commit() runs.
        try {
            if ((flags & MASK_INSIDE_ABORT) != 0) {
                _abort();
            }
            if ((flags & MASK_INSIDE_COMMIT) != 0) {
                try {

                    _commit();
                    commited = true;
                } finally {
                    // A failed _commit() switches the mode to abort, so terminateLockService()
                    // later aborts the lock service.
                    if (!commited) {
                        setProcessing(MASK_INSIDE_ABORT);
                    }
                }
            }
        } finally {

            // Runs even if _abort() or _commit() throws: unregister from the database, notify
            // dependants, then report the outcome to the synchronization callback.
            pcManager.getDatabase().unregisterTxn(this);
            if (dependants != null) {
                // The list is copied to an array so a dependant may unregister itself during its
                // callback. Dependants are notified in reverse registration order, and the list is
                // dropped afterwards.
                Object[] objs = dependants.toArray();
                for (int i = objs.length - 1; i >= 0; i--)
                    ((BoundToTransaction) objs[i]).transactionTerminated();
                dependants = null;
            }

            completionSynchronization(false, commited);
        }
    }

    /**
     * Initialize the connection and Bookkeeper. This is allowed if the level was <b>0</b> before, or if nested
     * transactions are allowed.
     */
    private void increaseLevel() {
        if (getLevel() == 0) {
            initialize();
        } else if (!isNestedTransactionsAllowed()) {
            throw pcManager.bindingSupport().transactionNested().Throw();
        }
    }

    final boolean isNestedTransactionsAllowed() {
        return pcManager.getLocalPersistenceManagerFactory().isNestedTransactionsEnabled();
    }

    /** Terminates connection and bookkeeper, if level is <b>0</b>. */
    private void decreaseLevel() {
        // Callers invoke this after the bookkeeper has lowered the level; terminate() runs only
        // once the outermost level has ended.
        if (getLevel() == 0) {
            terminate();
        }
    }

    /*---------------------------------------------------------------------
     Methods called on any level
    //---------------------------------------------------------------------*/

    /**
     * @param alias
     *            The name of the transaction. If <b>null</b>, a generated name is used.
     * @param properties
     *            The transaction properties; may be null.
     * @return The name of the transaction.
     */
    public final String begin(String alias, Properties properties) {
        if (alias == null) {
            // Generated names are decimal numbers from a counter shared by all instances.
            synchronized (LocalTransaction.class) {
                alias = Integer.toString(txnId++);
            }
        }
        setName(alias);
        // Properties are applied before begin() because the optimistic setting cannot change once
        // a level is active.
        setProperties(properties);
        begin();
        return getName();
    }

    /**
     * Begin the transaction or a nested transaction.
     * 
     * @exception RuntimeException
     *                If the transaction is already active and nested transactions are not allowed.
     */
    public final void begin() {
        LocalPersistenceManager pcm = pcManager;
        // Fired with the level the transaction is about to reach, and before checkPM, so listeners
        // see the attempt even if the manager is closed.
        pcm.getEventSink().fireBegin(pcm, getLevel() + 1);

        checkPM(); // not already closed
        // The read-verification mode is fixed when the outermost transaction starts; nested begins
        // keep it.
        if (getLevel() == 0) {
            this.getLocalPersistenceManager().initPersistentCleans(doReadVerification());
        }

        // Must precede bookkeeper.begin(). increaseLevel tests for level 0, and initialize()
        // replaces the bookkeeper that begin() is then called on.
        increaseLevel();
        _begin();
        bookkeeper.begin();

        pcm.getEventSink().fireBegun(pcm, getLevel());
    }

    /**
     * Prepare the transaction. Not implemented; always throws an exception.
     */
    public final int prepare() {
        // Only the outermost level may prepare; past these checks, this always throws.
        if (getLevel() > 1)
            throw runtime("prepare only allowed on lowest level.").Throw(); // unchecked
        // exception
        assertNotProcessing();

        setProcessing(MASK_INSIDE_PREPARE);
        try {
            throw runtime("not yet implemented").Throw();
        } finally {
            setProcessing(0);
        }
    }

    /**
     * The last exception recorded for this transaction.
     */
    public final Exception getLastException() {
        return lastException;
    }

    private void callPreTerminate() {
        if (dependants != null) {
            Object[] objs = dependants.toArray();
            for (int i = objs.length - 1; i >= 0; i--)
                ((BoundToTransaction) objs[i]).transactionPreTerminate();
        }
    }

    private void callPrePrepare() {
        if (dependants != null) {
            Object[] objs = dependants.toArray();
            for (int i = objs.length - 1; i >= 0; i--)
                ((BoundToTransaction) objs[i]).transactionPrePrepare();
        }
    }

    /**
     * Commit the transaction. If the transaction is nested, the changes are visible for the parents, but not in the
     * database. If verification fails, the transaction is aborted.
     */
    public void commit() {

        assertActive();
        assertNotProcessing();
        LocalPersistenceManager lpm = pcManager;
        lpm.getEventSink().fireCommit(lpm, getLevel());
        setProcessing(MASK_INSIDE_COMMIT);

        try {
            if (getLevel() == 1) {
                // Only the outermost commit runs beforeCompletion. From here until terminate()
                // runs afterCompletion, setSynchronization throws.
                completionSynchronization(true, false);
            }
            // Verification comes before anything is prepared, and any throwable from it aborts the
            // transaction.
            if (lockService != null)
                lockService.verify();
            _verify();
        } catch (Throwable t) {
            // Verification failed. Switching to abort processing makes terminate() run _abort()
            // and makes terminateLockService() call abort instead of commit.
            setProcessing(MASK_INSIDE_ABORT);
            try {
                bookkeeper.abort();
                // The level is read after bookkeeper.abort(), so 0 here means the outermost
                // transaction is ending and dependants get their pre-terminate call.
                if (getLevel() == 0)
                    callPreTerminate();
            } finally {
                decreaseLevel();
                terminateLockService();
                if (getLevel() == 0)
                    pcManager.clear();
                setProcessing(0);

                lpm.getEventSink().fireCommitted(lpm, false);
                // The throw sits in the finally block, so the failure always propagates after
                // cleanup. A checked throwable is rethrown as a runtime exception built from its
                // message.
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                throw runtime("txn verification failed: " + t.getMessage()).Throw();
            }
        }
        // guarantee that the bookkeeper completes the commit even if anything
        // goes wrong
        boolean prepareComplete = false;
        boolean doCommit = false;

        try {
            try {
                // Only the outermost commit notifies dependants before prepare; nested commits
                // skip this.
                if (getLevel() == 1)
                    callPrePrepare();
                bookkeeper.prepareCommit();
                if (getLevel() == 0)
                    callPreTerminate();
                prepareComplete = true;
            } finally {
                // This is set before decreaseLevel(), so when the level reaches 0, terminate()
                // aborts rather than commits.
                if (!prepareComplete)
                    setProcessing(MASK_INSIDE_ABORT);
                decreaseLevel();
                doCommit = prepareComplete;
            }
        } finally {
            // Runs even when prepare threw. doCommit is true only when prepareCommit() and the
            // pre-terminate callbacks both completed.
            bookkeeper.completeCommit(doCommit);
            terminateLockService();
            if (getLevel() == 0)
                pcManager.clear();
            setProcessing(0);
            lpm.getEventSink().fireCommitted(lpm, doCommit);
        }

    }

    /**
     * Finishes the lock service only once the outermost level has ended. It commits if the commit
     * bit is set in the processing mode, otherwise it aborts, so a commit whose prepare failed
     * aborts its locks.
     */
    private void terminateLockService() {
        if (getLevel() == 0 && lockService != null) {
            if ((flags & MASK_INSIDE_COMMIT) != 0)
                lockService.commit();
            else
                lockService.abort();
        }
    }

    /**
     * Flush all pending changes to the database. No database-action will be made if the changes are already flushed.
     * It cannot be nested.
     * 
     * @see #begin()
     * @see #commit()
     * @see #checkpoint()
     */
    public void flush() {
        if (getLevel() > 1)
            throw runtime("flush only allowed on lowest level.").Throw();
        // Flushing needs MASK_ENABLE_FLUSH, which is set by the enable-flush or shadow-index
        // property.
        if ((flags & MASK_ENABLE_FLUSH) == 0)
            throw runtime("flush not enabled.").Throw();
        assertActive();
        bookkeeper.checkOk();
        // When already flushed, nothing is written and the processing check below is not reached.
        if (bookkeeper.isFlushed())
            return;

        // o.k. - let's flush
        assertNotProcessing();
        setProcessing(MASK_INSIDE_FLUSH);
        boolean complete = false;
        try {
            if (lockService != null) 
                lockService.verify();
            _verify();
            callPrePrepare();
            bookkeeper.flush();
            _flush();
            bookkeeper.completeFlush();
            complete = true;
        } finally {
            // The transaction stays active either way. A failed flush is reported to the
            // bookkeeper before processing is cleared.
            if (!complete)
                bookkeeper.flushFailed();
            setProcessing(0);
        }
    }

    /**
     * Checkpoint a transaction. Pending changes are written and the transaction continues. If verification fails,
     * the transaction is aborted.
     * 
     * @see #begin()
     * @see #commit()
     * @see #rollback()
     */
    public void checkpoint() {

        if (getLevel() > 1)
            throw runtime("checkpoint only allowed on lowest level.").Throw();
        // Only allowed on the outermost level. A runtime failure in the inner block aborts the
        // whole transaction.
        assertNotProcessing();
        assertActive();
        LocalPersistenceManager lpm = pcManager;
        lpm.getEventSink().fireCheckpoint(lpm, getLevel());

        setProcessing(MASK_INSIDE_CHECKPOINT);
        boolean success = false;
        try {

            try {
                // passive verification
                if (lockService != null)
                    lockService.verify();
                _verify();
                if (getLevel() == 1)
                    callPrePrepare();

                // make it
                bookkeeper.prepareCommit();
                _checkpoint();
                if (lockService != null)
                    lockService.checkpoint();
            } catch (RuntimeException ex) {
                // on verification fail do abort
                setProcessing(MASK_INSIDE_ABORT);

                // call pre terminate listeners; errors here are ignored
                try {
                    if (getLevel() == 0)
                        callPreTerminate();
                    // decreaseLevel() terminates the transaction once the level is 0. Its failures
                    // are swallowed so the original exception is the one rethrown.
                    decreaseLevel();
                } catch (RuntimeException ignored) {
                }
                throw ex;
            }

        } catch (Throwable t) {
            // clean up
            bookkeeper.completeCheckpoint((getFlags() & MASK_INSIDE_ABORT) == 0);
            setProcessing(0);

            lpm.getEventSink().fireCheckpointed(lpm, success);
            // Rethrowing the Throwable compiles without a throws clause only because the try block
            // throws nothing checked.
            throw t; // rethrow
        }

        // clean up
        success = true;
        bookkeeper.completeCheckpoint((getFlags() & MASK_INSIDE_ABORT) == 0);
        setProcessing(0);

        lpm.getEventSink().fireCheckpointed(lpm, success);
        // At the end begin a tx
        bookkeeper.begin();

    }

    /**
     * Roll back the transaction.
     */
    public final void rollback() {

        assertActive();
        assertNotProcessing();
        LocalPersistenceManager lpm = pcManager;
        lpm.getEventSink().fireAbort(lpm, getLevel());
        setProcessing(MASK_INSIDE_ABORT);

        boolean success = false;
        try {
            bookkeeper.abort();
            if (getLevel() == 0) {
                callPreTerminate();
            }
        } catch (Throwable t) {
            // Same cleanup as the success path below, then the original throwable is rethrown and
            // the aborted event reports false.
            decreaseLevel();
            terminateLockService();
            if (getLevel() == 0) {
                pcManager.clear();
            }
            setProcessing(0);
            lpm.getEventSink().fireAborted(lpm, success);
            throw t;
        }

        // all done correctly
        success = true;
        decreaseLevel();
        terminateLockService();
        if (getLevel() == 0) {
            pcManager.clear();
        }
        setProcessing(0);
        lpm.getEventSink().fireAborted(lpm, success);
    }

    /*----------------------------------------------------------------------
     Persistent flags
    //----------------------------------------------------------------------*/

    /**
     * Nontransactional reads are not supported; only <b>false</b> is accepted.
     */
    public final void setNontransactionalRead(boolean yes) {
        if (yes)
            throw bindingSupport().unsupported("setNontransactionalRead(true)").Throw();
    }

    /**
     * Nontransactional reads are not supported.
     * 
     * @return always <b>false</b>.
     * @see #setNontransactionalRead
     */
    public final boolean getNontransactionalRead() {
        return false;
    }

    /**
     * Set transactional writes after the transaction has terminated.
     */
    public final void setNontransactionalWrite(boolean yes) {
        if (yes)
            flags |= MASK_WRITE_AFTER_TERMINATE;
        else
            flags &= ~MASK_WRITE_AFTER_TERMINATE;
    }

    /**
     * Check, if transactional writes after the transaction has terminated.
     * 
     * @return <b>true</b> if writes after commit/abort can be done transactional.
     * @see #setNontransactionalWrite
     */
    public final boolean getNontransactionalWrite() {
        return (flags & MASK_WRITE_AFTER_TERMINATE) != 0;
    }

    /**
     * Set automatic retaining of object values after a transaction boundary.
     */
    public final void setRetainValues(boolean yes) {
        if (yes)
            flags |= MASK_READ_AFTER_TERMINATE;
        else
            flags &= ~MASK_READ_AFTER_TERMINATE;
    }

    /**
     * @return <b>true</b> if values are retained.
     * @see #setRetainValues
     */
    public final boolean getRetainValues() {
        return (flags & MASK_READ_AFTER_TERMINATE) != 0;
    }

    /**
     * Set automatic restoring of object values when a transaction is rolled back.
     */
    public final void setRestoreValues(boolean yes) {
        // Sets both restore flags. getRestoreValues is true only while both are set.
        setRestoreOnAbort(yes);
        setRestoreNewBoundObjectsOnAbort(yes);
    }

    /**
     * @return <b>true</b> if values are restored.
     * @see #setRestoreValues
     */
    public final boolean getRestoreValues() {
        return getRestoreOnAbort() && getRestoreNewBoundObjectsOnAbort();
    }

    public final boolean getRestoreNewBoundObjectsOnAbort() {
        return (flags & MASK_RESTORE_NEW_BOUND_OBJECTS_ON_ABORT) != 0;
    }

    public final void setRestoreNewBoundObjectsOnAbort(boolean yes) {
        if (yes)
            flags |= MASK_RESTORE_NEW_BOUND_OBJECTS_ON_ABORT;
        else
            flags &= ~MASK_RESTORE_NEW_BOUND_OBJECTS_ON_ABORT;
    }

    public final boolean getRestoreOnAbort() {
        return (flags & MASK_RESTORE_ON_ABORT) != 0;
    }

    /**
     * Controls the restore on abort functionality.
     */
    public final void setRestoreOnAbort(boolean yes) {
        if (yes)
            flags |= MASK_RESTORE_ON_ABORT;
        else
            flags &= ~MASK_RESTORE_ON_ABORT;
    }

    /**
     * Controls the optimistic locking functionality. Works only if no transaction is active.
     */
    public final void setOptimistic(boolean aBool) {

        if (aBool) {

            // The support check comes before the level check, so an unsupported request is
            // reported even for an active transaction.
            checkOptimisticAllowed();
        }

        // Changing the mode in either direction requires level 0.
        if (getLevel() != 0) {
            throw bindingSupport().canRetryRuntime("Transaction must not be started.").Throw();
        }

        // set optimistic or pessimistic
        if (aBool) {
            optimistic = OPTIMISTIC_JDO;
        } else {
            optimistic = OPTIMISTIC_DISABLED;
        }

    }

    private void checkOptimisticAllowed() {

        if (!Product.get().optimisticLocking()) {
            throw bindingSupport().unsupported("setOptimistic(true)").Throw();
        }

        if (getLocalPersistenceManager().getDatabase().getDatabaseCache() instanceof DatabaseCacheImpl) {
            throw bindingSupport().unsupported("optimistic transactions with ActiveCache").Throw();
        }
    }

    private void setOptimistic(String s) {

        if (s == null) {
            return;
        }

        // Only "jdo" passes through the level check; the other modes are checked for support only.
        // Matching is case-sensitive, and any other text disables optimistic mode.
        if (s.equals("jdo")) {
            this.setOptimistic(true);
        } else if (s.equals("repeatableRead")) {
            checkOptimisticAllowed();
            this.optimistic = OPTIMISTIC_REPEATABLE_READ;
        } else if (s.equals("noLostUpdates")) {
            checkOptimisticAllowed();
            this.optimistic = OPTIMISTIC_NO_LOST_UPDATES;
        } else {
            this.optimistic = OPTIMISTIC_DISABLED;
        }

    }

    public final boolean getOptimistic() {

        // True only for the JDO mode. repeatableRead and noLostUpdates report false here but true
        // from isOptimistic.
        return this.optimistic == OPTIMISTIC_JDO;
    }

    /**
     * @return true for any optimistic mode
     */
    protected final boolean isOptimistic() {

        return this.optimistic != OPTIMISTIC_DISABLED;
    }

    protected final boolean doReadVerification() {

        // noLostUpdates is optimistic without read verification.
        return this.optimistic == OPTIMISTIC_JDO || this.optimistic == OPTIMISTIC_REPEATABLE_READ;
    }

    /**
     * @return <b>true</b> while the txn is running through a commit, checkpoint, flush, prepare or rollback process
     */
    public final boolean isProcessing() {
        return (getFlags() & MASK_PROCESSING) != 0;
    }

    // ////////////////////////////////
    // other empty implemented adapter methods
    // ////////////////////////////////

    protected void doAutoFlush() {
    }

    public long getStartStamp() {
        throw bindingSupport().unsupported("getStartStamp() not supported").Throw();
    }

    public long getTimeStamp() {
        throw bindingSupport().unsupported("getTimeStamp() not supported").Throw();
    }

    public long getSeal() {
        throw bindingSupport().unsupported("getSeal() not supported").Throw();
    }

    /*---------------------------------------------------------------------
     Methods implemented by the concrete transactions.
    //---------------------------------------------------------------------*/

    protected abstract void _begin();

    protected abstract void _verify();

    protected abstract void _commit();

    protected abstract void _flush();

    protected abstract void _checkpoint();

    protected abstract void _abort();

    protected abstract long _getNewObjectId();

    protected abstract Referencable _resolveObjectId(Identifiable aId);

    protected abstract void _delete(Referencable aRef);

    /**
     * Keep indexes up to date with the changed values of an object.
     */
    protected abstract void _updateIndexes(LocalStateManager aPersistenceCapable, Object aReferenceValues, Object aChangedValues);

    protected abstract Identifiable _lookup(String aName);

    protected abstract void _bind(PersistenceCapable aPersistenceCapable, String aName);

    protected abstract void _unbind(String aName);

    protected abstract String[] _getObjectNames();

    protected abstract LocalStateManager createStateManager(PersistenceCapable obj);

    protected abstract LocalStateManager createStateManager(Referencable aReferencable, PersistenceCapable obj);

    /**
     * Flag, that indicates if this transaction implementation supports {@link #arrayRead}.
     * 
     * @return <CODE>false</CODE>
     */
    protected boolean hasArrayRead() {
        return false;
    }

    /**
     * read ahead technic
     * 
     * @param aNeedsReadBefore
     */
    public void arrayRead(LocalStateManager[] aNeedsReadBefore) {
    }

}
