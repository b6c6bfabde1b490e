/*
 * Wraps the POETTransaction operations so that each runs under the reconnect context's shared
 * lock, and handles disconnects in one of two ways. Lock, object-id, drop, read, state-manager,
 * begin and abort calls repeat after a handled disconnect. Commit, flush, checkpoint and
 * auto-flush first ping the server through checkServer and never repeat the operation: a
 * disconnect during the operation still ends in CANNOT_RESTORE_TXN_MSG. A handled disconnect turns
 * into that same error when canRestore is false. The flushed flag records whether a flush or
 * auto-flush was the most recent of these calls, and isFlushed exposes it within the package.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.backend.poet.DatabaseMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.ExceptionConverter;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETTransaction;

import javax.jdo.spi.PersistenceCapable;

/**
 * Database transaction with support for reconnect during commit, flush or
 * checkpoint commands.
 */
public final class ReconnectingTransaction
    extends POETTransaction
{

    /**
     * The field has no initializer, so a value that init assigns while the superclass constructor
     * is running is not overwritten afterwards; flushed, which has an initializer, is reset to
     * false once that constructor returns.
     */
    private POETReconnect reconnectContext;
    private boolean flushed = false;

    protected ReconnectingTransaction(POETDatabase db)
    {
	super(db);
    }

    protected ReconnectingTransaction(POETDatabase db, 
				      LocalPersistenceManager pm)
    {
	super(db, pm);
    }

    protected void init(POETDatabase db)
    {
	super.init(db);
	this.reconnectContext = (POETReconnect) db.getReconnectAdapter();
    }

    /**
     * The server is pinged first, so a connection that has already dropped is handled before any
     * commit work starts. A disconnect during super.commit is handled, but the commit is not
     * repeated and CANNOT_RESTORE_TXN_MSG is thrown instead.
     */
    public void commit()
    {
	checkServer();
	try {
	    super.commit();
	} catch (RuntimeException ex) {
	    tryReconnect(ex);
	    throw runtime(CANNOT_RESTORE_TXN_MSG, ex).Throw();
	} finally { 
	    // Reset whether or not the commit succeeded.
	    flushed = false;
	}
    }

    public void flush()
    {
	checkServer();
	try {
	    super.flush();
	} catch (RuntimeException ex) {
	    tryReconnect(ex);
	    throw runtime(CANNOT_RESTORE_TXN_MSG, ex).Throw();
	} finally { 
	    // Set to true even when the flush threw, because the finally block runs either way.
	    flushed = true;
	}
    }
    
    public void checkpoint()
    {
	checkServer();
	try {
	    super.checkpoint();
	} catch (RuntimeException ex) {
	    tryReconnect(ex);
	    throw runtime(CANNOT_RESTORE_TXN_MSG, ex).Throw();
	} finally { 
	    flushed = false;
	}
    }

    /**
     * Here the catch sits inside the block that holds the shared lock and the database monitor, so
     * tryReconnect and handleDisconnect run while this thread still holds both.
     */
    protected void doAutoFlush()
    {
	checkServer();
        synchronized (getDatabase()) {
	    reconnectContext.sharedLockBegin();
	    try {
		super.doAutoFlush();
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
		throw runtime(CANNOT_RESTORE_TXN_MSG, ex).Throw();
	    } finally { 
		flushed = true;
		reconnectContext.sharedLockEnd();
	    }
        }
    }

    /**
     * Like _flush and _checkpoint, this runs once with no retry loop and lets failures propagate;
     * it locks the database object's monitor before taking the shared lock.
     */
    protected void _commit()
    {
        synchronized (getDatabase()) {
	    reconnectContext.sharedLockBegin();
	    try {
		super._commit();
	    } finally {
		reconnectContext.sharedLockEnd();
	    }
        }
    }

    protected void _flush()
    {
        synchronized (getDatabase()) {
	    reconnectContext.sharedLockBegin();
	    try {
		super._flush();
	    } finally {
		reconnectContext.sharedLockEnd();
	    }
        }
    }

    protected void _checkpoint()
    {
        synchronized (getDatabase()) {
	    reconnectContext.sharedLockBegin();
	    try {
		super._checkpoint();
	    } finally {
		reconnectContext.sharedLockEnd();
	    }
        }

    }

    /**
     * No retry loop here either: a disconnect while deleting reaches the caller as an exception.
     */
    protected void _delete(Referencable obj)
    {
	reconnectContext.sharedLockBegin();
	try {
	    super._delete(obj);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    /**
     * From here down to readAll, each wrapper repeats its superclass call after tryReconnect
     * returns, that is, after a disconnect has been handled and canRestore is true.
     */
    protected void _setLock(Referencable obj, short lockType)
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    super._setLock(obj, lockType);
		    return;
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }

    protected void _unsetLock(Referencable obj, short lockType)
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {	    
		    super._unsetLock(obj, lockType);
		    return;
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }

    /**
     * Only the id from the attempt that succeeds is returned; an attempt that failed returns
     * nothing.
     */
    protected long _getNewObjectId()
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    return super._getNewObjectId();
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }

    protected void dropObject(int objectId, int schemaId, 
			      short classId, int indexId)
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    super.dropObject(objectId, schemaId, classId, indexId);
		    return;
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }

    protected void clearAccessPatternCache()
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    super.clearAccessPatternCache();
		    return;
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }

    protected long[] readAll(LocalStateManager[] objs)
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    return super.readAll(objs);
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }

    protected void _begin()
    {
        synchronized (getDatabase()) {
	    while (true) {
		try {
		    reconnectContext.sharedLockBegin();
		    try {
			// Cleared before super._begin, so the flag stays false even if the begin fails and is
			// retried.
			flushed = false;
			super._begin();
			return;
		    } finally {
			reconnectContext.sharedLockEnd();
		    }
		} catch (RuntimeException ex) {
		    tryReconnect(ex);
		} 
	    }
        }
    }

    protected void _abort()
    {
        synchronized (getDatabase()) {
	    while (true) {
		try {
		    reconnectContext.sharedLockBegin();
		    try {
			super._abort();
			return;
		    } finally {
			// Cleared in finally, so a failed abort attempt also leaves the flag false before any
			// retry.
			flushed = false;
			reconnectContext.sharedLockEnd();
		    }
		} catch (RuntimeException ex) {
		    tryReconnect(ex);
		} 
	    }
	}
    }

    /**
     * Delegates to the static check on POETReconnect and passes this transaction to it.
     */
    private boolean canRestore()
    {
	return POETReconnect.canRestore(this);
    }

    /*package*/ boolean isFlushed()
    {
       return flushed;
    }

    /**
     * There are three outcomes: a failure that is not a disconnect is rethrown unchanged; a
     * disconnect in a transaction that cannot be restored becomes CANNOT_RESTORE_TXN_MSG;
     * otherwise the method returns so that retry loops try again.
     */
    private void tryReconnect(RuntimeException ex)
    {
	if (!bindingSupport().isDisconnected(ex)) throw ex;
	reconnectContext.handleDisconnect(ex);
	if (!canRestore()) {
	    // we are in a PM that does not support transaction restore
	    throw runtime(CANNOT_RESTORE_TXN_MSG, ex).Throw();
	}
    }

    /**
     * If the ping fails with a disconnect that can be restored, this returns normally and the
     * caller carries on with its operation.
     */
    private void checkServer()
    {
	try {
	    pingServer();
	} catch (RuntimeException ex) {
	    tryReconnect(ex);
	}
    }

    /**
     * The ping runs under the shared lock. A LibraryRuntimeException is converted through
     * ExceptionConverter before checkServer's tryReconnect classifies it, while other
     * RuntimeExceptions pass through unchanged.
     */
    private void pingServer()
    {
	try {
	    reconnectContext.sharedLockBegin();
	    try {		
		DatabaseMethods._checkConnection(((POETDatabase)getDatabase())
						 .getHdl());
	    } finally {
		reconnectContext.sharedLockEnd();
	    }
	} catch (LibraryRuntimeException ex) {
	    throw ExceptionConverter.convert(ex, bindingSupport()).Throw();
	}
    }

    protected LocalStateManager _createStateManager(PersistenceCapable pc, 
						   long oid)
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    return super._createStateManager(pc, oid);
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }

    /**
     * Used both when restore is not possible and after any disconnect during commit, flush,
     * checkpoint or auto-flush, even one that was handled.
     */
    private static final String CANNOT_RESTORE_TXN_MSG =
    "Txn cannot be restored after successful reconnect";
}
