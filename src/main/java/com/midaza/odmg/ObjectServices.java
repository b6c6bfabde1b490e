package com.midaza.odmg;

import com.midaza.jdo.PersistenceManagers;

import java.util.Iterator;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

/**
 * Services on the persistent objects of a database, in the transaction of the calling thread.
 */
public final class ObjectServices {

    private final Database db;

    private ObjectServices(Database db) {
        this.db = db;
    }

    public static ObjectServices of(Database db) {
        return new ObjectServices(db);
    }

    /**
     * The services of the open database.
     */
    public static ObjectServices current() {
        return of(Database.currentNotNull());
    }

    private PersistenceManager pm() {
        return db.getTransactionNotNull().getPersistenceManager();
    }

    /**
     * Takes an object read in an earlier transaction into the current one.
     */
    public void awake(Object obj) {
        PersistenceManagers.awake(obj, pm());
    }

    /**
     * Marks the object to be written at commit, as if a field of it had been changed.
     */
    public void markModified(Object obj) {
        PersistenceManagers.cast(pm()).cast2persistent(obj).jdoMakeDirty(null);
    }

    /**
     * Was the object made persistent (bound) in the current transaction?
     */
    public boolean isNewlyBound(Object obj) {
        return PersistenceManagers.cast(pm()).cast2persistent(obj).jdoIsNew();
    }

    public boolean isModified(Object obj) {
        return PersistenceManagers.cast(pm()).cast2persistent(obj).jdoIsDirty();
    }

    public void delete(Object obj) {
        pm().deletePersistent(obj);
    }

    public void deleteAll(Iterator objs) {
        while (objs.hasNext()) {
            delete(objs.next());
        }
    }

    /**
     * Throws away the changes to the object; its next use reads it again.
     */
    public void drop(Object obj) {
        PersistenceManagers.drop(pm(), obj);
    }

    /**
     * Is the object with this id held in memory by the current transaction?
     */
    public boolean isAlive(ObjectId oid) {
        return PersistenceManagers.isAlive(oid._pt_getInternalId(), pm());
    }

    /**
     * Reads all fields of the object.
     */
    public void resolve(Object obj) {
        pm().retrieve(obj);
    }

    /**
     * The transaction of this database whose persistence manager holds the object, or null.
     */
    public Transaction getTransaction(Object obj) {
        PersistenceManager opm = PersistenceManagers.cast(JDOHelper.getPersistenceManager(obj));
        Transaction[] txns = db.getTransactions();
        for (int i = 0; txns != null && opm != null && i < txns.length; i++) {
            if (PersistenceManagers.cast(txns[i].getPersistenceManager()) == opm) {
                return txns[i];
            }
        }
        return null;
    }
}
