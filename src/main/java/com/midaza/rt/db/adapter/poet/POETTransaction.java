/*
 * Adapts the generic local transaction to a native backend reached through static
 * TransactionMethods calls, each keyed by the database handle db.hdl and this transaction's own
 * handle hdl. _begin builds the native handle lazily from the transaction properties, and the
 * handle is reused for later outer transactions until terminate destroys it. _commit, _abort,
 * _checkpoint and the flush hooks drive that handle, mostly while holding a lock on the database
 * object. Lock requests are turned into native lock modes from static defaults and the
 * per-transaction policies set by initializePOETLocking. Bulk reads go through arrayRead, which
 * passes each fetched native handle to the persistence manager via prefetched, while name bindings
 * go to a POETNameManager.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.Locks;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.TransactionMethods;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.TransactionFlags;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.util.misc.PropertiesHelper;
import com.bralevo.spi.OfflineStateManager;

import java.util.Iterator;
import java.util.Properties;

import javax.jdo.spi.PersistenceCapable;

/**
 * Nearly every native call is wrapped so that a LibraryRuntimeException is rethrown as the
 * exception that ExceptionConverter builds for this transaction's persistence manager.
 */
public class POETTransaction extends LocalTransaction {

    static final boolean ENABLE_UNLOCK_BUNDLING = false;

    /**
     * Keys of the transaction properties read by initializePOETLocking and _begin.
     */
    static final String STR_ACCESS_PATTERN_NAME = "accessPatternName";
    static final String STR_ACCESS_PATTERN_BUFFER_SIZE = "accessPatternBufferSize";
    static final String STR_ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE = "accessPatternBufferSwapOutPercentage";
    static final String STR_READ_LOCK_MODE = "readLockMode";
    static final String STR_WRITE_LOCK_MODE = "writeLockMode";
    static final String STR_UPGRADE_LOCK_MODE = "upgradeLockMode";
    static final String STR_DELETE_LOCK_MODE = "deleteLockMode";
    static final String STR_SHADOW_TXN = "shadowTransaction";
    /**
     * The "F" defaults leave the matching flag false, because _begin sets a flag only when the
     * value equals "true", ignoring case.
     */
    static final String STR_SHADOW_TXN_DEFAULT = "F";
    static final String STR_DELETE_DEPENDENT = "deleteDependent";
    static final String STR_DELETE_DEPENDENT_DEFAULT = "F";
    static final String STR_MISSING_CC_TXN = "findKeyMissingComponentsFails";
    static final String STR_MISSING_CC_TXN_DEFAULT = "F";
    static final String STR_CURRENT_INDEX = "useCurrentIndexForFilter";
    static final String STR_START_STAMP = "startstamp";
    static final String STR_TIME_STAMP = "timestamp";
    
    /**
     * Lock mode names that mapLockMode(String) accepts, compared without regard to case.
     */
    static final String STR_NONE = "none";
    static final String STR_READvDELETE = "readVDelete";
    static final String STR_READvWRITE = "readVWrite";
    static final String STR_WRITEvWRITE = "writeVWrite";
    static final String STR_DELETEvWRITE = "deleteVWrite";
    static final String STR_DELETEvREAD = "deleteVRead";
    static final String STR_EXCLUSIVE = "exclusive";
    static final String STR_SOF_ROWNUM = "SOF_RowNum";
    
    /**
     * Native lock mode values that mapLockMode(String) returns for the names above; LK_NONE (0)
     * means that no lock is requested.
     */
    public static final int LK_NONE = 0;
    static final int LK_READvDELETE = 1142;
    static final int LK_READvWRITE = 2100;
    static final int LK_WRITEvWRITE = 4116;
    static final int LK_DELETEvWRITE = 8196;
    static final int LK_DELETEvREAD = 16384;
    static final int LK_EXCLUSIVE = 32768;
        
    static {
        // Passes every property name this class reads to checker.addValidKeys when the class is
        // loaded; STR_DELETE_DEPENDENT is not in this list.
        String keys[] = new String[]{STR_READ_LOCK_MODE, STR_UPGRADE_LOCK_MODE,
                                     STR_WRITE_LOCK_MODE, STR_DELETE_LOCK_MODE,
                                     STR_ACCESS_PATTERN_NAME, STR_ACCESS_PATTERN_BUFFER_SIZE, STR_ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE, STR_SHADOW_TXN,
                                     STR_MISSING_CC_TXN, STR_SOF_ROWNUM, STR_CURRENT_INDEX, STR_START_STAMP,STR_TIME_STAMP};
        checker.addValidKeys(keys);
    }

    /**
     * Picks a native lock from an adapter lock word in two parts. The low four bits choose one of
     * the static default locks, and the bits under 0x870 choose one of the per-transaction locks.
     * The larger of the two values wins.
     */
    public int getPtLock(int adapterLock) {
        // A pattern that matches no case, such as 3 in the low bits, leaves that part at 0, so the
        // other part decides the result.
        int adapterLockBits = 0;
        int ptLockBits = 0;
        int result = 0;
        // explicit lock bits
        switch (adapterLock & 0xF) {
        case 1:
            adapterLockBits = defaultReadLock;
            break;
        case 2:
        case 6:
        case 7:
            adapterLockBits = defaultUpgradeLock;
            break;
        case 4:
        case 5:
            adapterLockBits = defaultWriteLock;
            break;
        case 8:
        case 10:
        case 14:
        case 15:
            adapterLockBits = defaultDeleteLock;
            break;
        }

        // implicit (per-transaction) lock bits
        switch (adapterLock & 0x870) {
        case 16:
            ptLockBits = ptReadLock;
            break;
        case 32:
        case 96:
        case 112:
            ptLockBits = ptUpgradeLock;
            break;
        case 64:
        case 80:
            ptLockBits = ptWriteLock;
            break;
        case 2048:
        case 2080:
        case 2144:
        case 2160:
            ptLockBits = ptDeleteLock;
            break;
        }

        // Worked example: with adapterLock 0x15, the low bits are 5 and give defaultWriteLock
        // (4116), and the masked bits are 16 and give ptReadLock (2100 under the default read
        // mode). The result is 4116.
        result = (adapterLockBits > ptLockBits) ? adapterLockBits : ptLockBits;

        return result;
    }

    /**
     * Passes a null persistence manager to the superclass, yet init still reads the manager's
     * factory, so it relies on whatever the superclass supplies.
     */
    protected POETTransaction(POETDatabase db) {
        super(null);
        init(db);
    }

    protected POETTransaction(POETDatabase db, LocalPersistenceManager lpm) {
        super(lpm);
        init(db);
    }

    public boolean usesShadowBatch() {
        return usesShadowBatch_;
    }

    private POETNameManager getNameManager() {
        return nameManager;
    }
    
    /**
     * Stores the database, chooses the synchronization object from the "sync" key of the "POET"
     * backend properties, and creates the name manager for this transaction's persistence manager.
     */
    protected void init(POETDatabase db) {
        String syncLocation = SYNC_OBJ_DEFAULT;
        this.db = db;

        LocalPersManagerFactory pmf = (LocalPersManagerFactory) getLocalPersistenceManager().
                getPersistenceManagerFactory();
        Properties props = pmf.getBackendProperties("POET");

        if (props != null) {
            syncLocation = props.getProperty(SYNC_OBJ_KEY, SYNC_OBJ_DEFAULT);
        }

        // Only the value "transaction", which is also the default when the key or the whole
        // property set is missing, selects this transaction. Any other value, including
        // "database", selects the database.
        if (syncLocation.equals(SYNC_OBJ_TRANSACTION)) {
            syncObj = this;
        } else {
            syncObj = db;
        }
        nameManager = new POETNameManager(this.getLocalPersistenceManager());
    }
    
    public DatabaseAdapter getDatabase() {
        return db;
    }

    public boolean findKeyMissingCompoundComponentsFails() {
        return findKeyMissingCCFails;
    }

    /**
     * Sets the four per-transaction lock policies from the transaction properties. A name that
     * mapLockMode does not know makes this method throw.
     */
    void initializePOETLocking() {
        Properties props = getProperties();

        // At isolation level 0 or 1, no native read lock is taken, whatever the readLockMode
        // property says.
        if (getIsolationLevel() <= 1) {
            ptReadLock = 0;
        } else {
            ptReadLock = mapLockMode(
                        props.getProperty(STR_READ_LOCK_MODE, STR_READvWRITE));
        }
        
        ptUpgradeLock = mapLockMode(
                        props.getProperty(STR_UPGRADE_LOCK_MODE, STR_WRITEvWRITE));

        ptWriteLock = mapLockMode(
                        props.getProperty(STR_WRITE_LOCK_MODE, STR_WRITEvWRITE));

        ptDeleteLock = mapLockMode(
                        props.getProperty(STR_DELETE_LOCK_MODE, STR_DELETEvWRITE));
    }

    /**
     * Maps a lock mode name to its native value. An unknown name throws instead of falling back to
     * a default, so a misspelled property fails loudly.
     */
    private int mapLockMode(String lockMode) {
        if (lockMode.equalsIgnoreCase(STR_NONE)) {
            return LK_NONE;
        }
        if (lockMode.equalsIgnoreCase(STR_READvDELETE)) {
            return LK_READvDELETE;
        }
        if (lockMode.equalsIgnoreCase(STR_READvWRITE)) {
            return LK_READvWRITE;
        }
        if (lockMode.equalsIgnoreCase(STR_WRITEvWRITE)) {
            return LK_WRITEvWRITE;
        }
        if (lockMode.equalsIgnoreCase(STR_DELETEvWRITE)) {
            return LK_DELETEvWRITE;
        }
        if (lockMode.equalsIgnoreCase(STR_DELETEvREAD)) {
            return LK_DELETEvREAD;
        }
        if (lockMode.equalsIgnoreCase(STR_EXCLUSIVE)) {
            return LK_EXCLUSIVE;
        } else {
            throw bindingSupport().runtime("invalid lock mode \"" + lockMode + "\"" + "in transaction properties list").Throw();
        }
    }
    
    /**
     * Accepts only single-bit modes: the Locks _2 types (1, 2, 4 and 8) for the static defaults,
     * and Locks.READ, UPGRADE, WRITE and DELETE (16, 32, 64 and 2048) for the per-transaction
     * values. Combined bits or any other value return 0, which callers treat as "set no lock".
     */
    private final int mapLockMode(short mode) {
        int ptLockMode = 0;
        
        switch (mode) {
            case Locks.READ_2:
                ptLockMode = POETTransaction.this.defaultReadLock;
                break;
            case Locks.UPGRADE_2:
                ptLockMode = POETTransaction.this.defaultUpgradeLock;
                break;
            case Locks.WRITE_2:
                ptLockMode = POETTransaction.this.defaultWriteLock;
                break;
            case Locks.DELETE_2:
                ptLockMode = POETTransaction.this.defaultDeleteLock;
                break;
            case Locks.READ:
                ptLockMode = POETTransaction.this.ptReadLock;
                break;
            case Locks.UPGRADE:
                ptLockMode = POETTransaction.this.ptUpgradeLock;
                break;
            case Locks.WRITE:
                ptLockMode = POETTransaction.this.ptWriteLock;
                break;
            case Locks.DELETE:
                ptLockMode = POETTransaction.this.ptDeleteLock;
                break;
            default:
                break;
        }
        return ptLockMode;
    }
    
    protected void _setLock(Referencable pc, short mode) {
        int ptLockMode = mapLockMode(mode);
        // A result of 0 means the mode was not a single known bit, or the chosen policy is
        // LK_NONE, and in both cases no native call is made.
        if (ptLockMode != 0) {
            try {
                TransactionMethods._setLock(pc._pt_getBlkId(), pc._pt_getLVal(), pc._pt_getHVal(), pc._pt_getClassId(), db.hdl, hdl, ptLockMode);
            } catch (LibraryRuntimeException lre) {
                throw ExceptionConverter.convert(lre, getLocalPersistenceManager()).Throw();
            }
        }
    }

    private boolean insideCheckpoint() {
        return (getFlags() & TransactionFlags.MASK_INSIDE_CHECKPOINT) != 0;
    }

    /**
     * Releases a native lock only outside normal processing, or during a checkpoint, and does so
     * under syncObject, while _setLock takes no lock.
     */
    protected void _unsetLock(Referencable pc, short mode) {
        // Example: an UPGRADE release while processing, outside a checkpoint, is skipped, and the
        // lock stays held.
        boolean checkInternalState = true;
        // per-transaction read locks (Locks.READ) are never released here
        if (mode == Locks.READ || (isProcessing() && !insideCheckpoint())) {
            checkInternalState = false;
        }
        if (checkInternalState) {
            int ptLockMode = mapLockMode(mode);
            if (ptLockMode != 0) {
                synchronized(syncObject) {
                    try {
                        TransactionMethods._unsetLock(pc._pt_getBlkId(), pc._pt_getLVal(), pc._pt_getHVal(), pc._pt_getClassId(), db.hdl, hdl, ptLockMode);
                    } catch (LibraryRuntimeException lre) {
                        throw ExceptionConverter.convert(lre, getLocalPersistenceManager()).Throw();
                    }
                }
            }
        }
    }
    
    /**
     * Asks the native transaction for a fresh object id; createStateManager(PersistenceCapable)
     * splits it into its LVal and HVal parts.
     */
    protected long _getNewObjectId() {
        try {
            return TransactionMethods._assignNewObjectId(db.hdl, hdl);
        }
        catch (LibraryRuntimeException lre) {
            throw ExceptionConverter.convert(lre, getLocalPersistenceManager()).Throw();
        }
    }

    /**
     * Calls super-class implementation. If appropriate, clears the access
     * pattern cache in the persistent backend.
     */
    public void release(LocalStateManager pc) {
        // The superclass release always runs. The extra native cleanup below applies only when the
        // transaction is not processing and MASK_UNLOCK_WHEN_DROPPED is set in its flags.
        boolean processing = isProcessing();
        Identifiable ref = pc.getId();
        pc.getPersistenceCapable();

        if (!processing && (this.getFlags() & MASK_UNLOCK_WHEN_DROPPED) != 0) {
            // The identity fields and the class id are captured before super.release runs.
            int ptBlkId = ref._pt_getBlkId();
            int ptLVal = ref._pt_getLVal();
            short ptHVal = ref._pt_getHVal();
            int classId = pc.getClassId();

            boolean unsetLocks = false;
            super.release(pc);
            try {
                // Clears the native access pattern cache after each such release; the dropObject
                // call depends on unsetLocks.
                clearAccessPatternCache();
                if (unsetLocks) {
                    dropObject(ptBlkId, ptLVal, ptHVal, classId);
                }
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getLocalPersistenceManager()).Throw();
            }
        } else {
            super.release(pc);
        }

    }

    protected void dropObject(int blkId, int lVal, short hVal, int classId) {
        TransactionMethods._dropObject(blkId, lVal, hVal, classId, db.hdl, hdl);
    }

    protected void clearAccessPatternCache() {
        TransactionMethods._clearAccessPatternCache(db.hdl, hdl);
    }

    /**
     * Passes deleteDependent as 1 or 0, so the native delete follows the deleteDependent property
     * read in _begin.
     */
    protected void _delete(Referencable pc) {
        try {
            TransactionMethods._delete(pc._pt_getBlkId(), pc._pt_getLVal(), pc._pt_getHVal(),
            pc._pt_getClassId(), (this.deleteDependent ? 1 : 0), db.hdl, hdl);
        }
        catch (LibraryRuntimeException lre) {
            throw ExceptionConverter.convert(lre, getLocalPersistenceManager()).Throw();
        }
    }
    
    /**
     * Builds four parallel arrays, in which index i always describes pcs[i], fetches every object
     * in one native call, and unmarshals the returned bytes into one native handle per entry.
     * arrayRead relies on handles[i] matching pcs[i].
     */
    protected long[] readAll(LocalStateManager[] pcs) {
        try {
            int numLookups = pcs.length;
            int[] ptBlkIds = new int[numLookups];
            int[] ptLVals = new int[numLookups];
            short[] ptHVals = new short[numLookups];
            int[] classIds = new int[numLookups];
            
            for (int i = 0; i < numLookups; i++) {
                LocalStateManager lsm = pcs[i];
                Identifiable ref = lsm.getId();
                ptBlkIds[i] = ref._pt_getBlkId();
                ptLVals[i] = ref._pt_getLVal();
                ptHVals[i] = ref._pt_getHVal();
                classIds[i] = lsm.getClassId();
            }
            
            byte[] objects = TransactionMethods._getAll(ptBlkIds, ptLVals, ptHVals,
                                classIds, db.hdl, hdl);
            return AbstractObjectReader.unmarshalL(objects);
        } catch(LibraryRuntimeException lre) {
            throw ExceptionConverter.convert(lre, getLocalPersistenceManager()).Throw();
        }
    }
    
    /**
     * Returns the handles produced by readAll to the backend; arrayRead calls this in its finally
     * block.
     */
    protected final void releaseHandles(long[] handles) {
        try {
            TransactionMethods._releaseAllObjectHandles(handles, db.hdl, hdl);
        } catch(LibraryRuntimeException lre) {
            throw ExceptionConverter.convert(lre, getLocalPersistenceManager()).Throw();
        }
    }

    /**
     * Stores the name in the superclass first and then pushes it to the native transaction if one
     * exists.
     */
    public void setName(String name) {
        super.setName(name);
        _setName(name);
    }

    private void _setName(String name) {
        try {
            // Before _begin constructs the handle, hdl is 0 and the name is only stored. _begin
            // re-applies it through getName once the handle exists.
            if (hdl != 0) {
                TransactionMethods._setName(name, hdl);
            }
        }
        catch (LibraryRuntimeException e) {
            throw ExceptionConverter.convert(e, getLocalPersistenceManager()).Throw();
        }
    }
    
    /**
     * Runs the superclass termination and then always tears down the native side under the
     * database lock. An exception thrown by _destruct replaces one thrown by super.terminate.
     */
    protected void terminate() {
        synchronized(db) {
            try {
                super.terminate();
            }
            finally {
                // Dropping the extent and the cached seal forces _resolveObjectId and getSeal to
                // rebuild them if this object is used again.
                allObjects = null;
                nameManager.terminate();
                seal = 0;
                try {
                    TransactionMethods._destruct(hdl);
                    // hdl is reset only after _destruct succeeds, so after a failure the old
                    // handle value remains.
                    hdl = 0;                
                }
                catch (LibraryRuntimeException lre) {
                    throw ExceptionConverter.convert(lre, getLocalPersistenceManager()).Throw();
                }                
            }
        }
    }
    
    /**
     * Acts only for the outermost begin (level 0). The native handle is built once, from the
     * properties current at that moment, and is reused until terminate clears hdl, so later
     * property changes take effect only after that.
     */
    protected void _begin() {
        synchronized (db) {
            try {
                if (getLevel() == 0) {
                    if (hdl == 0) {
                        synchronized(syncObject) {
                            db.check();
                            try {
                                // The handle is checked again under syncObject so that two callers
                                // cannot both construct it.
                                if (hdl == 0) {
                                    Properties props = getProperties();
                                    accessPatternName =  props.getProperty(STR_ACCESS_PATTERN_NAME, null);
                                    // Buffer size and swap-out percentage default to -2 and -1. A
                                    // non-numeric value throws NumberFormatException, which the
                                    // LibraryRuntimeException handlers here do not catch.
                                    accessPatternBufferSize = (new Integer(props.getProperty(STR_ACCESS_PATTERN_BUFFER_SIZE, STR_ACCESS_PATTERN_BUFFER_SIZE_DEFAULT))).intValue();
                                    accessPatternBufferSwapOutPercentage = (new Integer(props.getProperty(STR_ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE, STR_ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE_DEFAULT))).intValue();

                                    // Starts from the per-transaction read policy and zeroes it in
                                    // the two cases below, so an optimistic transaction never asks
                                    // the backend for read locks.
                                    int lockOnRead = POETTransaction.this.ptReadLock;
                                    
                                    // Read locks are requested natively only for the default
                                    // "com.midaza.rt.db.adapter.poet" package and only for
                                    // non-optimistic transactions.
                                    if (!db.getLSFDefaultPackage().equals("com.midaza.rt.db.adapter.poet")) {
                                        lockOnRead = 0;
                                    }
                                     
                                    if(this.isOptimistic()){
                                        lockOnRead = 0;
                                    }
                                    
                                    this.enableFlush = (getFlags() & MASK_ENABLE_FLUSH) != 0 ;
                                    this.usesShadow = props.getProperty(STR_SHADOW_TXN, STR_SHADOW_TXN_DEFAULT).equalsIgnoreCase("true");
                                    this.usesShadowWithIndex = (getFlags() & MASK_SHADOW_INDEX) != 0;
                                    // Example: with shadowTransaction=true and an auto flush of
                                    // 10, the shadow batch is used even when MASK_ENABLE_FLUSH is
                                    // clear. With shadowTransaction unset, only MASK_ENABLE_FLUSH
                                    // turns it on.
                                    this.usesShadowBatch_ = (this.enableFlush || (this.usesShadow && this.getAutoFlush() > 0));
                                    this.deleteDependent = props.getProperty(STR_DELETE_DEPENDENT, STR_DELETE_DEPENDENT_DEFAULT).equalsIgnoreCase("true");
                                    this.findKeyMissingCCFails = props.getProperty(STR_MISSING_CC_TXN, STR_MISSING_CC_TXN_DEFAULT).equalsIgnoreCase("true");
                                    boolean useReconn = (db.getReconnectAdapter() != null);
                                    
                                    String sStartStamp = null;
                                    boolean startStamp = false;
                                    boolean timeStamp = false;
                                    
                                    if (props!=null) {
                                        sStartStamp = props.getProperty(STR_START_STAMP);
                                        if (sStartStamp != null) {
                                            startStamp = sStartStamp.equalsIgnoreCase("true") ? true : false;
                                        }
                                        
                                        sStartStamp = props.getProperty(STR_TIME_STAMP);
                                        if (sStartStamp != null) {
                                            timeStamp = sStartStamp.equalsIgnoreCase("true") ? true : false;
                                        }
                                        
                                        // A read-only transaction always gets startStamp 0, even
                                        // when startstamp=true; timestamp is left as set.
                                        sStartStamp = props.getProperty(TransactionFlags.STR_READ_ONLY);
                                        if (sStartStamp != null && sStartStamp.equalsIgnoreCase("true")) {
                                            startStamp = false;
                                        }
                                    }
                                    // Every transaction property is also handed to the native
                                    // constructor as parallel key and value arrays.
                                    String[] propk = PropertiesHelper.keys(props);
                                    String[] propv = PropertiesHelper.values(props);
                                    hdl = TransactionMethods._construct(db.hdl, lockOnRead,  accessPatternName,
                                    accessPatternBufferSize, accessPatternBufferSwapOutPercentage, this.isOptimistic()?1:0,
                                    usesShadow||this.enableFlush ? 1 : 0, usesShadowWithIndex ? 1 : 0, useReconn ? 1 : 0,
                                    propk, (propk != null ? propk.length	 : 0),
                                    propv, (propv != null ? propv.length : 0),
                                    startStamp ? 1 : 0,
                                    timeStamp ? 1 : 0);
                                    _setName(getName()); // may have been set prior to begin
                                }
                            }
                            catch (LibraryRuntimeException lre) {
                                throw ExceptionConverter.convert(lre, getLocalPersistenceManager()).Throw();
                            }
                        }
                    }
                    // The native begin and the optional shadow batch begin run on every outermost
                    // begin, including those that reuse an existing handle.
                    TransactionMethods._begin(hdl);
                    if (this.usesShadowBatch_) {
                        TransactionMethods._beginShadowBatch(hdl);
                    }
                }
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getLocalPersistenceManager()).Throw();
            }
        }
    }

    /**
     * Reports true while a transaction is nested at level 1 or more, or while a commit or abort is
     * running and the native handle still exists.
     */
    public boolean isActiveOrFinishing() {
        return (getLevel() > 0) || ((getFlags() & MASK_INSIDE_ABORT) != 0 && hdl != 0) || ((getFlags() & MASK_INSIDE_COMMIT) != 0 && hdl != 0);
    }
    
    /**
     * Commits natively only at level 0. When a shadow batch was opened in _begin, _commit is
     * called on the handle a second time. The cached seal is cleared so that getSeal fetches a new
     * one.
     */
    protected void _commit() {
        synchronized (db) {
            try {
                if (getLevel() == 0) {
                    TransactionMethods._commit(hdl);
                    seal = 0;
                    if (this.usesShadowBatch_) {
                        TransactionMethods._commit(hdl);
                    }
                }
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getLocalPersistenceManager()).Throw();
            }       
        }
    }
    
    /**
     * Flushes the native batch only at level 1 and only when MASK_ENABLE_FLUSH was set at begin.
     */
    protected void _flush() {
        synchronized(db) {
            try {
                if (getLevel() == 1 && this.enableFlush) {
                    TransactionMethods._flushBatch(hdl);
                }
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getLocalPersistenceManager()).Throw();
            }
        }
    }
    
    /**
     * Aborts natively only at level 0, calling _abort twice when a shadow batch is in use, and
     * clears the cached seal before either call.
     */
    protected void _abort() {
        synchronized(db) {
            try {
                if (getLevel() == 0) {
                    try {
                        seal = 0;
                        TransactionMethods._abort(hdl);
                        if (this.usesShadowBatch_) {
                            TransactionMethods._abort(hdl);
                        }
                    }
                    catch (LibraryRuntimeException e) {
                        // ignore native error -4011
                        if (e.getMessage().indexOf("-4011") < 0) {
                            // Any other native error goes on to the outer catch and is converted
                            // there.
                            throw e;
                        }
                    }
                }
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getLocalPersistenceManager()).Throw();
                }
        }
    }
    
    /**
     * With a shadow batch, the batch is committed before the native checkpoint and begun again
     * afterwards, so a batch stays open for the rest of the transaction.
     */
    protected void _checkpoint() {
        synchronized(db) {
            try {
                seal = 0;
                if (this.usesShadowBatch_) {
                    TransactionMethods._commit(hdl);
                }
                TransactionMethods._checkpoint(hdl);
                if (this.usesShadowBatch_) {
                    TransactionMethods._beginShadowBatch(hdl);
                }
            }
            catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getLocalPersistenceManager()).Throw();
            }
        }
    }

    /**
     * Unlike _flush, this depends on the shadowTransaction property and a positive auto flush
     * value, not on MASK_ENABLE_FLUSH, and it also clears the cached seal.
     */
    protected void doAutoFlush() {
        synchronized(db) {
            try {
                if (getLevel() == 1 && this.usesShadow && this.getAutoFlush() > 0) {
                    seal = 0;
                    TransactionMethods._flushBatch(hdl);
                }
            } catch (LibraryRuntimeException e) {
                throw ExceptionConverter.convert(e, getLocalPersistenceManager()).Throw();
            } 
        }
    }

    /**
     * Resolves an id by positioning an extent over every object. The extent is created on first
     * use and again after terminate, because terminate nulls it.
     */
    protected Referencable _resolveObjectId(Identifiable id) {
        if (allObjects == null) {
            allObjects = (POETExtent) db.getAdapterFactory().makeExtent(getLocalPersistenceManager(), GlobalMetaData.OBJECT_CLASS_NAME, true);
        }
        
        // An id that findKey does not locate raises the binding's no-such-object exception instead
        // of returning null.
        if (!allObjects.findKey(id)) {
            throw bindingSupport().noSuchObject(id).Throw();
        }
        return allObjects.currentRef();
    }

    /**
     * Returns null when the name is unbound; otherwise it wraps the bound object, which must be a
     * Referencable, in a LookupReference.
     */
    protected Identifiable _lookup(String name) {
        Object bindObj = this.getNameManager().lookup(name);
        if (bindObj == null) {
            return null;
        }
        return new LookupReference((Referencable)bindObj);
    }
    
    protected void _bind(PersistenceCapable instance, String name) {
        this.getNameManager().bind(instance, name);
    }
    
    protected void _unbind(String name) {
        this.getNameManager().unbind(name);
    }
    
    protected String[] _getObjectNames() {
        NameIterator iter = (NameIterator)this.getNameManager().getObjectNames();
        // The array is sized from iter.size() and filled in iteration order, so the two counts
        // must agree.
        String names[] = new String[iter.size()];
        int count = 0;
        while (iter.hasNext()) {
            names[count++] = (String)iter.next();
        }
        return names;
    }

    /**
     * Makes the reads of every clean persistent state manager consistent in the backend, in one
     * native call. Nested levels above 1 and disabled read verification skip it entirely.
     */
    protected void _verify() {
        if (getLevel() > 1 || !doReadVerification()) return;
    
        // During a flush, verification is skipped.
        boolean verifyState=((getFlags() & TransactionFlags.MASK_INSIDE_FLUSH) == 0);
        if (verifyState) {
            synchronized(db) {
                try {
                    java.util.Collection cleanSMs = getLocalPersistenceManager().getPersistentCleansSM();
                    Iterator itr = cleanSMs.iterator();
                    // Only the LVal and HVal of each entry are sent, and each element must cast to
                    // Identifiable. An empty collection still sends two empty arrays.
                    int[] lValsLst = new int[cleanSMs.size()]; 
                    short[] hValsLst= new short[cleanSMs.size()];
                    int count=0;
                    while ( itr.hasNext()) {
                        Identifiable id = (Identifiable)itr.next();
                        lValsLst[count]=id._pt_getLVal();
                        hValsLst[count]=id._pt_getHVal();
                        count++;
                    }
                    TransactionMethods._makeAllReadConsistent(lValsLst,hValsLst, db.hdl,hdl);
                } catch (LibraryRuntimeException e) {
                    throw ExceptionConverter.convert(e, getLocalPersistenceManager()).Throw();
                }
            }
        }
    }

    protected void _updateIndexes(LocalStateManager pc, Object oldOID, Object newEIDs) {
    }
    
    public long getXid() {
        return 0;
    }
    
    public final long getHdl() {
        return hdl;
    }
    
    /**
     * Splits the object id into its LVal and HVal with LookupObjectId and creates the state
     * manager with block id 0 and the class id from the class manager.
     */
    protected LocalStateManager _createStateManager(PersistenceCapable pc, long objId) {
        int ptClassId = getLocalPersistenceManager().
            getClassManager().getClassId(pc);
        
        POETStateManager sm = new POETStateManager(getLocalPersistenceManager(),                                                           
                                                           pc, 0, LookupObjectId.getLVal(objId),
                                                           LookupObjectId.getHVal(objId), ptClassId);
        return sm;
    }

    protected LocalStateManager createStateManager(PersistenceCapable pc) {
        return _createStateManager(pc, _getNewObjectId());
    }
    
    protected LocalStateManager createStateManager(Referencable oid, PersistenceCapable pc) {
        return new POETStateManager(getLocalPersistenceManager(), pc, oid);
    }

    private POETExtent allObjects;

    protected boolean hasArrayRead() {
        return true;
    }

    /**
     * Carries the state manager being read by arrayRead and its native handle, so that prefetched
     * can hand the handle out during that read.
     */
    private static class PrefetchInfo {
        LocalStateManager actualSM;
        long actualHandle;
    }
    
    /**
     * A single instance per transaction, so only one state manager is marked as prefetched at a
     * time.
     */
    private final PrefetchInfo _prefetched = new PrefetchInfo();

    // returns the handle prefetched by arrayRead for the state manager currently being read
    final long prefetched(LocalStateManager pc) {
        if (_prefetched.actualSM == pc)
            return _prefetched.actualHandle;
        return 0;
    }

    /**
     * Fetches every entry's native handle in one call and reads each entry that has data through
     * the persistence manager. Entries that were read are set to null in the caller's array, and
     * entries whose handle is 0 are left in place.
     */
    public final void arrayRead(LocalStateManager state[]) {
        int handleCount = state.length;
        long handles[] = null;
        try {
            handles = readAll(state);
            LocalPersistenceManager lpm = getLocalPersistenceManager();
            for (int i = 0; i < handleCount; i++) {
                long handle = handles[i];
                // A handle of 0 means no data came back for that entry, so it is not read here.
                if (handle != 0) {
                    _prefetched.actualHandle = handle;
                    _prefetched.actualSM = state[i];
                    lpm.readInsideTxn(_prefetched.actualSM); // only try to read, if there is proper data...
                    state[i] = null;
                }
            }
        } finally {
            // Clearing the marker means that prefetched returns 0 after this method ends, and all
            // handles are released even when a read throws. If readAll itself throws, handles is
            // still null and nothing is released.
            _prefetched.actualSM = null;
            _prefetched.actualHandle = 0;
            if (handles != null) {
                releaseHandles(handles);
            }
            handles = null;
        }
    }

    /**
     * assertActive runs before the native stamp is queried; the same holds for getTimeStamp.
     */
    public long getStartStamp() {
        assertActive();
        try {
            return TransactionMethods._getStartStamp(hdl);
        }
        catch (LibraryRuntimeException lre) {
            throw ExceptionConverter.convert(lre, getLocalPersistenceManager()).Throw();
        }
    }

    public long getTimeStamp() {
        assertActive();
        try {
            return TransactionMethods._getTimeStamp(hdl);
        }
        catch (LibraryRuntimeException lre) {
            throw ExceptionConverter.convert(lre, getLocalPersistenceManager()).Throw();
        }
    }

    
    /**
     * Cached native seal. 0 means it has not been fetched; commit, abort, checkpoint, auto flush
     * and terminate reset it to 0.
     */
    long seal;
    
    /**
     * Fetches the seal on first use and caches it. If the backend returns 0, each later call asks
     * again.
     */
    public long getSeal() {
        if (seal == 0) {
            try {
                seal = TransactionMethods._getSeal(db.hdl, hdl);
            } catch (LibraryRuntimeException lre) {
                throw ExceptionConverter.convert(lre, getLocalPersistenceManager()).Throw();
            }
        }
        return seal;
    }
    /**
     * Returns the optimistic lock info of sm as a long, or 0 when it is null or not a Number.
     */
    private final long optLock(OfflineStateManager sm) {
        long ts = 0;
        
        Object txnSeal = sm.getOptLockInfo();
        if (txnSeal != null && txnSeal instanceof Number) {
            ts = ((Number)txnSeal).longValue();
        }
        return ts;
    }
    

    /**
     * Static defaults shared by every transaction in the process, used by the low-bit cases of
     * getPtLock and by the _2 modes in mapLockMode(short).
     */
    static int defaultReadLock = POETTransaction.LK_READvWRITE;
    static int defaultUpgradeLock = POETTransaction.LK_WRITEvWRITE;
    static int defaultWriteLock = POETTransaction.LK_WRITEvWRITE;
    static int defaultDeleteLock = POETTransaction.LK_DELETEvWRITE;
    POETDatabase db;
    private POETNameManager nameManager;
    /**
     * Native transaction handle. 0 means that none exists; _begin creates it and terminate
     * destroys it.
     */
    long hdl;

    
    /**
     * Holds the per-transaction read lock policy used for objects.
     */
    int ptReadLock;

    /**
     * Holds the per-transaction upgrade lock policy used for objects.
     */
    int ptUpgradeLock;

    /**
     * Holds the per-transaction write lock policy used for objects.
     */
    int ptWriteLock;

    /**
     * Holds the per-transaction delete lock policy used for objects.
     */
    int ptDeleteLock;
    
    /**
     * The property key and values that init reads to choose syncObj.
     */
    private static final String SYNC_OBJ_KEY = "sync";
    private static final String SYNC_OBJ_DATABASE = "database";
    private static final String SYNC_OBJ_TRANSACTION = "transaction";
    private static final String SYNC_OBJ_DEFAULT = SYNC_OBJ_TRANSACTION;

    /**
     * The defaults are also kept as strings, so they can serve as getProperty defaults in _begin
     * and be parsed back to these same numbers.
     */
    private static final int ACCESS_PATTERN_BUFFER_SIZE_DEFAULT = -2;
    private static final int ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE_DEFAULT = -1;
    private static final String STR_ACCESS_PATTERN_BUFFER_SIZE_DEFAULT = Integer.toString(ACCESS_PATTERN_BUFFER_SIZE_DEFAULT);
    private static final String STR_ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE_DEFAULT = Integer.toString(ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE_DEFAULT);
    String accessPatternName;
    int accessPatternBufferSize = ACCESS_PATTERN_BUFFER_SIZE_DEFAULT;
    int accessPatternBufferSwapOutPercentage = ACCESS_PATTERN_BUFFER_SWAP_OUT_PERCENTAGE_DEFAULT;

    /**
     * Flags set in _begin when the native handle is constructed, and read by the commit, abort,
     * checkpoint and flush paths.
     */
    boolean usesShadow;
    boolean usesShadowWithIndex;
    boolean usesShadowBatch_;
    boolean enableFlush;
    boolean deleteDependent;
    boolean findKeyMissingCCFails;

    /**
     * Either this transaction or its database, as chosen in init.
     */
    private Object syncObj;

    // lock manager related
    final static int PtFLAT = 0;
    final static int PtSHALLOW = 1;
    final static int PtNO_ONDEMAND = 2;
    final static int PtDEEP = 3;
    
    // bit masks of the implicit and explicit lock flags
    final int IMPL_LOCK_MASK = 0x870;
    final int EXPL_LOCK_MASK = 0xF;

    
}
