package com.midaza.odmg;

import com.midaza.odmg.event.ConversionEventSupport;
import com.midaza.odmg.event.DatabaseEventSupport;
import com.midaza.odmg.event.OperationEventSupport;
import com.midaza.odmg.event.PersistentObjectEventSupport;
import com.midaza.odmg.event.ProgressEventSupport;
import com.midaza.odmg.event.ReconnectEventSupport;
import com.midaza.odmg.event.TransactionEventSupport;

import org.odmg.ODMGException;

/**
 * Where listeners of the ODMG events are added: open and close of every database, and per
 * database its transactions, objects, conversions, progress and reconnects.
 */
public final class EventServices {

    private EventServices() {
    }

    public static DatabaseEventSupport getDatabaseEventSupport() {
        return Database.getEventSupport();
    }

    public static TransactionEventSupport getTransactionEventSupport(Database db) {
        return db.getTransactionEventSupport();
    }

    /**
     * @param source an Extent, a Class, an ObjectId or a persistent object
     */
    public static OperationEventSupport getOperationEventSupport(Database db, Object source) {
        return db.getOperationEventSupport(source);
    }

    public static PersistentObjectEventSupport getPersistentObjectEventSupport(Transaction txn) {
        return txn.getDatabase().getPersistentObjectEventSupport(txn);
    }

    /**
     * @param txn the transaction whose progress is reported, or null for that of the database
     */
    public static ProgressEventSupport getProgressEventSupport(Database db, Transaction txn) {
        return db.getProgressEventSupport(txn);
    }

    public static ReconnectEventSupport getReconnectEventSupport(Database db) {
        return db.getReconnectEventSupport();
    }

    public static ConversionEventSupport getConversionEventSupport(Database db) {
        return db.getConversionEventSupport();
    }

    /**
     * Called before an exception is thrown to the application. The event package has no listener
     * of exceptions, so there is nobody to tell.
     */
    public static void _pt_notifyException(ODMGException exc) {
    }

    public static void _pt_notifyRuntimeException(RuntimeException exc) {
    }
}
