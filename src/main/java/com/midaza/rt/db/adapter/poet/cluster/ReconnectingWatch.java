/*
 * Runs the watch registrations of Watch (object, root and extent) and its free step under the
 * reconnect context's shared lock. The three watch methods make a single attempt and let any
 * exception propagate. free is the only method here that repeats its work after a disconnect that
 * BindingSupport detects and handleDisconnect deals with.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.Watch;

final class ReconnectingWatch 
    extends Watch 
{

    /**
     * Assigned in init from the superclass's db field, not in the constructor, and has no
     * initializer that could reset it afterwards.
     */
    private POETReconnect reconnectContext;

    ReconnectingWatch(POETDatabase database, 
		      Object thisObj, 
		      int instanceWatchMode) 
    {
	super(database, thisObj, instanceWatchMode);
    }

    private BindingSupport bindingSupport() 
    {
	// Found through the database's persistence manager factory on each call rather than cached.
	return getDatabase().getLocalPersManagerFactory().bindingSupport();
    }

    protected final void init() 
    {
	this.reconnectContext = (POETReconnect)db.getReconnectAdapter();
    }

    /**
     * Like watchRoot and watchExtent, a disconnect here is not handled and reaches the caller as
     * the thrown exception.
     */
    protected final void watchObject(Referencable persCapObj, int watchMode) 
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.watchObject(persCapObj, watchMode);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    protected final void watchRoot(String rootName, int watchMode) 
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.watchRoot(rootName, watchMode);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }

    protected final void watchExtent(String className, int watchMode) 
    {
	reconnectContext.sharedLockBegin();
	try {
	    super.watchExtent(className, watchMode);
	} finally {
	    reconnectContext.sharedLockEnd();
	}
    }
    

    /**
     * Any exception that is not a disconnect ends the loop. A disconnect goes to handleDisconnect,
     * and free is then called again.
     */
    public final void free()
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
		if (!bindingSupport().isDisconnected(ex)) throw ex;
		reconnectContext.handleDisconnect(ex);
	    }
	}
    }

}
