/*
 * Wraps the query steps of POETQuery (execution, clean-up, result reading, reference reading and
 * array reading) in a loop that holds the reconnect context's shared lock for each attempt. When
 * an attempt throws a RuntimeException, tryReconnect rethrows it unless BindingSupport reports a
 * disconnect; in that case it hands the exception to handleDisconnect and the loop makes another
 * attempt with the same arguments.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETQuery;

import java.util.Collection;

/**
 * Query that is able to handle reconnection during query execution or result
 * reading.
 */
public final class ReconnectingQuery
    extends POETQuery
{
    /*package*/ POETReconnect reconnectContext;

    public ReconnectingQuery(LocalPersistenceManager persMgr)
    {
	super(persMgr);
	// The context is reached through the persistence manager's database; the cast fails if that
	// database is not a POETDatabase or its adapter is not a POETReconnect.
	reconnectContext = (POETReconnect) 
	    ((POETDatabase)persMgr.getDatabase()).getReconnectAdapter();
    }

    /**
     * Looked up from the persistence manager on each call rather than cached.
     */
    private BindingSupport bindingSupport()
    {
	return getPersistenceManager().bindingSupport();
    }

    protected long executeInternal()
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    return super.executeInternal();
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		// After a handled disconnect, the loop runs super.executeInternal again from the start.
		tryReconnect(ex);
	    }
	}
    }

    protected void cleanUpInternal(long result)
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    super.cleanUpInternal(result);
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
     * A retry passes the same resultHandler, columnIndex and line that were given before the
     * disconnect.
     */
    protected Object getQueryResultInternal(long resultHandler, int columnIndex,
					    int line)
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    return super.getQueryResultInternal(resultHandler, columnIndex,
							line);
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }

    protected Referencable readReference(long oid)
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    return super.readReference(oid);
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }
    
    protected Collection readArrayOfObject(long objectId, boolean convertToSet)
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    return super.readArrayOfObject(objectId, convertToSet);
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }

    /**
     * Returns normally only when ex is a disconnect and handleDisconnect returns, and that normal
     * return is what lets the caller's loop try again.
     */
    private void tryReconnect(RuntimeException ex)
    {
	if (!bindingSupport().isDisconnected(ex)) throw ex;
	reconnectContext.handleDisconnect(ex);
    }
}
