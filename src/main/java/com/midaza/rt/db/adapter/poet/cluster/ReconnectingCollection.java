/*
 * Adds shared locking and disconnect retry to a POETCollection at three levels. query retries
 * while holding the shared lock, and fillCollection and createArray retry without taking the lock
 * themselves. The step-by-step reading and writing hooks and getItemType only hold the shared lock
 * around the superclass call, and let any exception go to the caller. tryReconnect decides whether
 * a failure counts as a disconnect, and so whether a retry loop goes on.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETCollection;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.metadata.ClassMetaData;

import java.util.Collection;

import javax.jdo.spi.PersistenceCapable;

/**
 * This class provides reconnection support for POETCollection
 */
public final class ReconnectingCollection extends POETCollection {
    /**
     * Package-visible, and assigned once in the constructor from the database's reconnect adapter.
     */
    POETReconnect reconnectContext;

    /**
     * The casts fail with a ClassCastException unless the database is a POETDatabase with a
     * POETReconnect adapter.
     */
    protected ReconnectingCollection(LocalPersistenceManager _db, long collectionOid, int structId) {
        super(_db, collectionOid, structId);
        this.reconnectContext =
                (POETReconnect) (((POETDatabase) _db.getDatabase()).getReconnectAdapter());
    }

    private BindingSupport bindingSupport() {
        return getPersistenceManager().bindingSupport();
    }

    /**
     * v is cleared before tryReconnect runs, so a retry starts from an empty collection and
     * elements added by the failed attempt are not kept twice. v is also left empty when the
     * failure is not a disconnect and gets rethrown.
     */
    @Override
    protected void fillCollection(Collection v) {
        while (true) {
            try {
                super.fillCollection(v);
                return;
            } catch (RuntimeException ex) {
                v.clear();
                tryReconnect(ex);
            }
        }
    }

    /**
     * No lock is taken here. After a disconnect, createArray is repeated with the same metadata.
     */
    @Override
    public Object createArray(ClassMetaData cmd) {
        while (true) {
            try {
                return super.createArray(cmd);
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    @Override
    public Collection query(String filter, boolean subclassInstances) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.query(filter, subclassInstances);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }


    /**
     * Holds the shared lock for this single step only and has no retry loop, so a disconnect here
     * reaches the caller.
     */
    @Override
    protected int startReading() {
        this.reconnectContext.sharedLockBegin();
        try {
            return super.startReading();
        } finally {
            this.reconnectContext.sharedLockEnd();
        }
    }

    @Override
    protected PersistenceCapable readElement() {
        this.reconnectContext.sharedLockBegin();
        try {
            return super.readElement();
        } finally {
            this.reconnectContext.sharedLockEnd();
        }
    }

    @Override
    protected void endReading() {
        this.reconnectContext.sharedLockBegin();
        try {
            super.endReading();
        } finally {
            this.reconnectContext.sharedLockEnd();
        }
    }

    /**
     * Takes the database object's monitor before the shared lock, so getItemType calls on the same
     * database object run one at a time. The lock order is always the monitor first, then the
     * shared lock.
     */
    @Override
    protected String getItemType() {
        synchronized (getPersistenceManager().getDatabase()) {
            this.reconnectContext.sharedLockBegin();
            try {
                return super.getItemType();
            } finally {
                this.reconnectContext.sharedLockEnd();
            }
        }
    }

    /**
     * The writing steps mirror the reading steps: they hold the lock but are not retried.
     */
    @Override
    protected void startWriting(int size) {
        this.reconnectContext.sharedLockBegin();
        try {
            super.startWriting(size);
        } finally {
            this.reconnectContext.sharedLockEnd();
        }
    }

    @Override
    protected void writeElement(Referencable element) {
        this.reconnectContext.sharedLockBegin();
        try {
            super.writeElement(element);
        } finally {
            this.reconnectContext.sharedLockEnd();
        }
    }

    @Override
    protected void endWriting() {
        this.reconnectContext.sharedLockBegin();
        try {
            super.endWriting();
        } finally {
            this.reconnectContext.sharedLockEnd();
        }
    }

    /**
     * Rethrows any failure that is not a disconnect. Otherwise handleDisconnect runs and the
     * caller's loop retries.
     */
    private void tryReconnect(RuntimeException re) {
        if (!bindingSupport().isDisconnected(re)) {
            throw re;
        }
        this.reconnectContext.handleDisconnect(re);
    }
}
