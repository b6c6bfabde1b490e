package com.midaza.jdo;

import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.TransactionFlags;

import java.util.Iterator;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

/**
 * Transaction utility class.
 *
 * @keep-all
 */
public class Transactions {

    // Read only transaction property string (default is false).
    public static final String READ_ONLY = TransactionFlags.STR_READ_ONLY;

    // If the value of this property is set to true (default is false)
    // objects read during a transaction are shared across a thread.
    public static final String SHARE_THREAD = TransactionFlags.STR_SHARE_THREAD;

    /**
     * A plain cast with no Wraplet unwrapping. A wrapped transaction fails here with the
     * castException error.
     */
    static LocalTransaction cast(Transaction tx) {
        try {
            return (LocalTransaction) tx;
        }
        catch (ClassCastException ex) {
            throw PersistenceManagerFactories.castException("Transaction", tx).Throw();
        }
    }

    /**
     * Reaches the transaction through the unwrapped manager, so wrapped managers are accepted.
     */
    private static LocalTransaction lcast(PersistenceManager pm) {
        return PersistenceManagers.cast(pm).getTransaction();
    }

    /**
     * Commit all transaction changes back to the DB but do not close the tx.
     * @param tx The transaction.
     */
    public static void checkpoint(Transaction tx) {
        cast(tx).checkpoint();
    }

    /**
     * Set a transaction property.
     * The properties takes place when the next transaction is started.
     * @param tx The transaction.
     */
    public static void setProperties(Transaction tx, Properties props) {
        cast(tx).setProperties(props);
    }

    public static Properties getProperties(Transaction tx) {
        return  cast(tx).getProperties();
    }

    /**
     * Iterator for a list of all objects in the cache that are not clean,
     * since opening the tx.
     */
    public static Iterator getModifiedObjects(Transaction tx) {
        // getModifiedObjects returns the not-clean objects, while getDirtyObjects below returns
        // the runtime's modified objects. Keep this pairing when changing either method.
        return cast(tx).getNotCleanObjects();
    }

    /**
     * Iterator for a list of all modified objects in the cache,
     * since opening the tx.
     */
    public static Iterator getDirtyObjects(Transaction tx) {
        return cast(tx).getModifiedObjects();
    }

    /**
     * Iterator for a list of all deleted objects inside this transaction
     * scope.
     */
    public static Iterator getDeletedObjects(Transaction tx) {
        return cast(tx).getDeletedObjects();
    }

    /**
     * Iterator for a list of all new objects inside this transaction
     * scope.
     */
    public static Iterator getNewObjects(Transaction tx) {
        // "New" objects are those the runtime tracks as inserted.
        return cast(tx).getInsertedObjects();
    }

    /**
     * Set a textual name to the current transaction.
     * The name can be used for transaction tracking (dead lock monitoring,
     * or profiling).
     */
    public static void setName(Transaction tx, String name) {
        cast(tx).setName(name);
    }

    /**
     * Returns the transaction name.
     */
    public static String getName(Transaction tx) {
        return cast(tx).getName();
    }

    /**
     * Return the transaction level.
     * 0 means the transaction is inactive.
     * 1 the JDO semantic and SQL level, too.
     * >1 means the transaction is nested. There is no
     * semantic and corresponding SQL level equivalent.
     */
    public static int getLevel(Transaction tx) {
        return cast(tx).getLevel();
    }

    public static Exception getLastException(Transaction tx) {
        return cast(tx).getLastException();
    }

    /**
     * Returns the unique transaction id.
     * The id can be used for transaction tracking (dead lock monitoring,
     * or profiling).
     */
    public static long getId(Transaction tx) {
        // The public id is the runtime's Xid.
        return cast(tx).getXid();
    }

    /**
     * Get the number of modified objects (including deletes).
     */
    public static int getModifiedObjectsCount(Transaction tx) {
        // Counts modified objects including deletes, so it is at least getDeletedObjectsCount.
        return cast(tx).modifiedObjects();
    }

    /**
     * Get the number of deleted objects.
     */
    public static int getDeletedObjectsCount(Transaction tx) {
        return cast(tx).deletedObjects();
    }

    /**
     * Flush all cached modifications to the database.
     */
    public static void flush(Transaction tx) {
        cast(tx).flush();
    }

    public static int prepare(Transaction tx) {
        return cast(tx).prepare();
    }

    public static long getStartStamp(Transaction tx) {
        return cast(tx).getStartStamp();
    }

    public static long getTimeStamp(Transaction tx) {
        return cast(tx).getTimeStamp();
    }
}
