/*
 * Names the user and transaction options by their string keys and gives each boolean option or
 * transaction state its own bit in an int flag word. All bit masks from 0x00001 to 0x200000 are
 * distinct single bits, so any mix can be OR-ed into one int and tested with AND. Two combined
 * masks group related bits. MASK_PREPARED is the three vote bits, 0x01000 | 0x02000 | 0x04000 =
 * 0x07000, so a nonzero AND means some vote is recorded. MASK_PROCESSING is the five
 * inside-a-phase bits.
 */
package com.midaza.rt.db;

public class TransactionFlags {
    // names for user options
    public static String STR_RESTORE_ON_ABORT = "restoreOnAbort";
    /**
     * Several keys differ from their constant names, as with STR_CLEAR_OBJECTS holding
     * "clearAfterTerminate", so lookups must compare against the string value. Some keys, such as
     * priority, isolation level and the timestamps, have no bit below.
     */
    public static String STR_SHARE_THREAD = "shareThread";
    public static String STR_READ_AFTER_TERMINATE = "readAfterTerminate";
    public static String STR_READ_AFTER_DELETE = "readAfterDelete";
    public static String STR_WRITE_AFTER_TERMINATE = "writeAfterTerminate";
    public static String STR_DISCONNECT_AFTER_TERMINATE = "disconnectAfterTerminate";
    public static String STR_READ_ONLY = "readOnly";
    public static String STR_NULL_OUT_NON_PERSISTENT = "nullOutNonPersistent";
    public static String STR_DOWNGRADE_LOCKS_ON_CHECKPOINT = "downgradeLocksOnCheckpoint";
    public static String STR_PRIORITY = "priority";
    public static String STR_OPTIMISTIC = "optimistic";
    public static String STR_ISOLATION_LEVEL = "isolationLevel";
    public static String STR_AUTO_FLUSH = "autoFlush";
    public static String STR_GENERIC_FACTORY = "genericFactory";
    public static String STR_RESTORENEWBOUNDOBJECTSONABORT = "restoreNewBoundObjectsOnAbort";
    public static String STR_UNLOCK_WHEN_DROPPED = "unlockWhenDropped";
    public static String STR_CLEAR_OBJECTS = "clearAfterTerminate";
    public static String STR_REUSE_FROM_OBJECTMANAGER = "reuseFromObjectManager";
    public static String STR_SHADOW_INDEX = "shadowIndexes";
    public static String STR_ENABLE_FLUSH = "enableFlush";
    public static String STR_IGNORE_CACHE_READ = "ignoreCacheRead";
    public static String STR_IGNORE_CACHE = "ignoreCache";
    public static String STR_START_STAMP = "startstamp";
    public static String STR_TIME_STAMP = "timestamp";
    public static String STR_DELETE_DEPENDENT = "deleteDependent";
    public static String STR_SUPPRESS_DELETE_CALLBACKS = "suppressDeleteCallbacks";
    public static String STR_LOCK_TIME_OUT = "lockTimeOut";
    public static String STR_LOCK_RETRY = "lockRetry";
    public static String STR_FORCE_READ_LOCKS = "forceReadLocks";
    
    // user option or transaction option flags
    public static int MASK_RESTORE_ON_ABORT = 0x00001;
    /**
     * Each mask is one bit, so OR-ing two masks never changes the other's bit. For example,
     * restoreOnAbort plus readOnly gives 0x00001 | 0x00020 = 0x00021.
     */
    public static int MASK_RESTORE_NEW_BOUND_OBJECTS_ON_ABORT = 0x00002;
    public static int MASK_SHARE_THREAD = 0x00004;
    public static int MASK_READ_AFTER_TERMINATE = 0x00008;
    public static int MASK_WRITE_AFTER_TERMINATE = 0x00010;
    public static int MASK_READ_ONLY = 0x00020;
    public static int MASK_INSIDE_COMMIT = 0x00040;
    public static int MASK_INSIDE_CHECKPOINT = 0x00080;
    public static int MASK_INSIDE_ABORT = 0x00100;
    public static int MASK_NULL_OUT_NON_PERSISTENT = 0x00200;
    public static int MASK_DOWNGRADE_LOCKS_ON_CHECKPOINT = 0x00400;
    public static int MASK_INSIDE_PREPARE = 0x00800;
    public static int MASK_VOTED_COMMIT = 0x01000;
    public static int MASK_VOTED_READ_ONLY = 0x02000;
    public static int MASK_VOTED_ROLLBACK = 0x04000;
    public static int MASK_UNLOCK_WHEN_DROPPED = 0x08000;
    public static int MASK_CLEAR_OBJECTS = 0x10000;
    public static int MASK_INSIDE_FLUSH = 0x20000;
    public static int MASK_ENABLE_FLUSH = 0x40000;
    public static int MASK_SHADOW_INDEX = 0x80000;
    /**
     * Bits 20 and 21 are the highest used, still well inside a signed int.
     */
    public static int MASK_READ_AFTER_DELETE = 0x100000;
    public static int MASK_SUPPRESS_DELETE_CALLBACKS = 0x200000;
    
    // flag combos
    public static int MASK_PREPARED = MASK_VOTED_COMMIT | MASK_VOTED_READ_ONLY 
                                    | MASK_VOTED_ROLLBACK;

    /**
     * 0x00800 | 0x00040 | 0x00080 | 0x00100 | 0x20000 = 0x209C0. A nonzero AND with this mask
     * means one of prepare, commit, checkpoint, abort or flush is under way.
     */
    public static int MASK_PROCESSING = MASK_INSIDE_PREPARE | MASK_INSIDE_COMMIT 
        | MASK_INSIDE_CHECKPOINT | MASK_INSIDE_ABORT | MASK_INSIDE_FLUSH;
}
