/*
 * Wraps the database calls of POETObjectSet in the same shared-lock and retry-on-disconnect loop
 * as ReconnectingObjectReader, using the reconnect adapter of the persistence manager's database.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETObjectSet;
import com.midaza.rt.db.adapter.poet.POETTransaction;

final class ReconnectingObjectSet extends POETObjectSet {

    private POETReconnect reconnectContext;

    protected ReconnectingObjectSet(LocalPersistenceManager pm, long oidKey) {
        super(pm, oidKey);
        // Casts twice: the database must be a POETDatabase and its adapter a POETReconnect, or
        // construction throws ClassCastException.
        reconnectContext = (POETReconnect) ((POETDatabase) pm.getDatabase()).getReconnectAdapter();
    }

    public void free() {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    super.free();
                } finally {
                    reconnectContext.sharedLockEnd();
                }
                // Needed for void calls; without it a successful free would loop and free again.
                break;
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    public void setPreFetch(int count) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    super.setPreFetch(count);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
                break;
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * The return inside the inner try ends the loop on success, after the finally has released the
     * lock.
     */
    protected Object _get(int index) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super._get(index);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    protected int _indexOfWithId(Referencable ref, POETTransaction tx) {
        do {
            try {
                reconnectContext.sharedLockBegin();
                try {
                    return super._indexOfWithId(ref, tx);
                } finally {
                    reconnectContext.sharedLockEnd();
                }
            } catch (RuntimeException rx) {
                tryReconnect(rx);
            }
        } while (true);
    }

    /**
     * Uses the persistence manager's bindingSupport to classify the error; disconnects go to
     * handleDisconnect and the caller retries, anything else is rethrown.
     */
    private void tryReconnect(RuntimeException rx) {
        if (getPersistenceManager().bindingSupport().isDisconnected(rx)) {
            reconnectContext.handleDisconnect(rx);
        } else {
            throw rx;
        }
    }
}
