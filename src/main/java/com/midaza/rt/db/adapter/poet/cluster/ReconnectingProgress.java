/*
 * Wraps the progress and free steps of Progress so that each runs under the reconnect context's
 * shared lock. After a failure that BindingSupport classifies as a disconnect and that
 * handleDisconnect has dealt with, the step is repeated; any other RuntimeException leaves the
 * method unchanged.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETTransaction;
import com.midaza.rt.db.adapter.poet.Progress;

/**
 * Progress that is able to handle reconnection during progressing.
 */
public final class ReconnectingProgress
    extends Progress
{
    private POETReconnect reconnectContext;
    private BindingSupport bindingSupport;

    protected ReconnectingProgress(POETDatabase db, Object clsMember)
    {
	reconnectContext = (POETReconnect) db.getReconnectAdapter();
	bindingSupport = db.getLocalPersManagerFactory().bindingSupport();
	init(db, clsMember);
    }

    protected void progress(POETDatabase db, POETTransaction txn)
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    super.progress(db, txn);
		    return;
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }

    public void free() 
    {
	while (true) {
	    try {
		reconnectContext.sharedLockBegin();
		try {
		    super.free();
		    return;
		} finally {
		    reconnectContext.sharedLockEnd();
		}
	    } catch (RuntimeException ex) {
		tryReconnect(ex);
	    }
	}
    }

    private void tryReconnect(RuntimeException ex)
    {
	if (!bindingSupport.isDisconnected(ex)) throw ex;
	reconnectContext.handleDisconnect(ex);
    }
}
