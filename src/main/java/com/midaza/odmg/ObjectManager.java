package com.midaza.odmg;

import javax.jdo.PersistenceManager;

/**
 * Keeps the objects of a database for the thread that creates it across transactions: the
 * transactions created on it share its persistence manager, one at a time.
 */
public final class ObjectManager {

    private final Database db;
    private final PersistenceManager pm;

    public ObjectManager(Database db) {
        this.db = db.assertOpen();
        pm = db.getFreshPersistenceManager(true);
        db.currentThreadManager().addObjectManager(this);
    }

    public Database getDatabase() {
        return db;
    }

    public PersistenceManager getPersistenceManager() {
        return pm;
    }

    /**
     * Releases the objects; the thread no longer has this object manager.
     */
    public void close() {
        db.currentThreadManager().removeObjectManager(this);
        db.removeThreadManager(Thread.currentThread());
        pm.close();
    }
}
