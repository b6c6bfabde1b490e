/*
 * Wraps a POETCollectionOfEmbedded so that queries, the reading steps and embedded-element
 * initialization hold the shared reconnect lock and retry after a disconnect. The three writing
 * steps only hold the lock and let failures go to the caller. The reconnect context comes from the
 * POETDatabase passed to the constructor, not from the state manager given to the superclass.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETCollectionOfEmbedded;
import com.midaza.rt.db.adapter.poet.POETDatabase;

import java.util.Collection;

import javax.jdo.spi.PersistenceCapable;

/**
 * This class provides reconnection support for POETCollectionOfEmbedded
 */
public final class ReconnectingCollectionOfEmbedded extends POETCollectionOfEmbedded {
    /**
     * Package-visible, and set once from the db argument.
     */
    POETReconnect reconnectContext;

    /**
     * db is used only to look up the reconnect adapter and is not passed on. A ClassCastException
     * results if its adapter is not a POETReconnect.
     */
    protected ReconnectingCollectionOfEmbedded(POETDatabase db, long collectionOid, String itemType,
                                             LocalStateManager sm) {
        super(collectionOid, itemType, sm);
        this.reconnectContext = (POETReconnect) db.getReconnectAdapter();
    }

    private BindingSupport bindingSupport() {
        return getPersistenceManager().bindingSupport();
    }

    /**
     * Returns the superclass result directly. After a disconnect, the whole query is repeated with
     * the same filter and subclass flag.
     */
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
     * Each reading step here retries on its own. A disconnect in one step repeats only that step,
     * not the sequence that startReading began.
     */
    @Override
    protected int startReading() {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.startReading();
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    @Override
    protected PersistenceCapable readElement() {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    return super.readElement();
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * The return after the inner try/finally is reached only if both the superclass call and the
     * lock release finished without throwing.
     */
    @Override
    protected void endReading() {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.endReading();
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
                return;
            } catch (RuntimeException ex) {
                tryReconnect(ex);
            }
        }
    }

    /**
     * No retry loop here. A disconnect while writing reaches the caller with the lock already
     * released.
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
     * Retried with the same oid after a disconnect; success leaves the loop through the return
     * that follows the lock release.
     */
    @Override
    protected void initializeEmbeddedElement(long embeddedElementOid) {
        while (true) {
            try {
                this.reconnectContext.sharedLockBegin();
                try {
                    super.initializeEmbeddedElement(embeddedElementOid);
                } finally {
                    this.reconnectContext.sharedLockEnd();
                }
                return;
            } catch (RuntimeException e) {
                tryReconnect(e);
            }
        }
    }

    /**
     * Chooses between rethrowing and reconnecting. The caller's loop retries after
     * handleDisconnect returns.
     */
    private void tryReconnect(RuntimeException re) {
        if (!bindingSupport().isDisconnected(re)) {
            throw re;
        }
        this.reconnectContext.handleDisconnect(re);
    }
}
