/*
 * Registers a native watch on a single persistent object, an extent or a named root, and forwards
 * the events the native side reports to the factory's event sink. The constructor checks the
 * database, calls the init hook, picks the kind of watch from the runtime type of src and stores
 * the native handle in hdl. A handle of 0 means no watch was set, and a runtime exception is
 * thrown. dispatch turns each event into a LookupReference and a fire* call, and free or
 * freeNative release the handle and reset hdl to 0.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.EventManagerMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.WatchCallback;
import com.midaza.rt.db.EventSink;
import com.midaza.rt.db.JDOExtent;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.util.resource.Resource;

public class Watch
			extends WatchCallback
			implements Resource
{
	/**
	 * Passed with every extent watch as the native namespace argument.
	 */
	protected static final String spaceName = "ODMG30";
	protected POETDatabase db;
	protected long          hdl;
	protected LocalPersManagerFactory lpmf;

	/**
	 * dispatch matches event against exactly one of these values, so any other value, including a
	 * combination of them, fires nothing.
	 */
	public static final int UPDATED		= 0x01;
	public static final int DELETED		= 0x04;
	public static final int INSERTED	= 0x08;
	public static final int LOCKED		= 0x10;
	public static final int UNLOCKED	= 0x20;

    protected Watch(POETDatabase db, Object src, int eventMask)
    {
		this.db = db;
		lpmf = db.getLocalPersManagerFactory();
		db.check();
		// Runs before registration, so an override sees db and lpmf already set but hdl still 0.
		init();
		// The tests run in this order, so for a type that matches more than one of them, the first
		// match wins.
		if (src instanceof Referencable)
			watchObject((Referencable) src, eventMask);
		else if (src instanceof LookupObjectId)
			watchObject((LookupObjectId) src, eventMask);
		else if (src instanceof JDOExtent)
			watchExtent(((JDOExtent) src).getName(), eventMask);
		else if (src instanceof Class)
			watchExtent(((Class) src).getName(), eventMask);
		else if (src instanceof String)
			watchRoot((String) src, eventMask);
		// Also reached when src matches none of the cases, because hdl was then never assigned.
		if (hdl == 0)
			throw db.getLocalPersManagerFactory().bindingSupport().runtime(
						"don't know how to watch object of class "
						+ src.getClass().getName()).Throw();
    }

	protected void init()
	{

	}

	protected POETDatabase getDatabase()
	{
		return db;
	}

	public long getHdl()
	{
		return hdl;
	}

	protected void watchObject(Referencable instance, int eventMask)
    {
		try
		{
			// A LibraryRuntimeException from the native layer is converted into the binding's
			// runtime exception and thrown. The other registration methods do the same.
			hdl = EventManagerMethods._watchObject(this, eventMask, instance._pt_getBlkId(), instance._pt_getLVal(),
									instance._pt_getHVal(), instance._pt_getClassId(), db.hdl);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, lpmf.bindingSupport()).Throw();
		}
    }

	protected void watchObject(LookupObjectId objId, int eventMask)
    {
		try
		{
			// A bare object id carries no class id, so 0 is passed in its place.
			hdl = EventManagerMethods._watchObject(this, eventMask, objId._pt_getBlkId(), objId._pt_getLVal(),
							objId._pt_getHVal(), 0, db.hdl);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, lpmf.bindingSupport()).Throw();
		}
    }

	protected void watchRoot(String rootName, int eventMask)
    {
		try
		{
			hdl = EventManagerMethods._watchRoot(this, eventMask, rootName, db.hdl);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, lpmf.bindingSupport()).Throw();
		}
    }

	protected void watchExtent(String className, int eventMask)
    {
		try
		{
			hdl = EventManagerMethods._watchExtent(this, eventMask, className, spaceName, db.hdl);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, lpmf.bindingSupport()).Throw();
		}
    }

    @Override
    public void dispatch(int blk, int lval, short hval, int classId, int event)
    {
		// The reference is built from the raw identity parts before the switch, even for events
		// that fire nothing.
		LookupReference ref = new LookupReference(blk, lval, hval, classId);
		EventSink es = lpmf.getEventSink();
		try
		{
			switch (event)
			{
				case UPDATED:	es.fireUpdated(lpmf, ref, this);
							break;
				case DELETED:	es.fireDeleted(lpmf, ref, this);
							break;
				case INSERTED:	es.fireInserted(lpmf, ref, this);
							break;
				case LOCKED:	es.fireLocked(lpmf, ref, this);
							break;
				case UNLOCKED:	es.fireUnlocked(lpmf, ref, this);
							break;
			}
		}
		catch (Throwable e)
		{
			//listener failures are ignored
		}
    }

	public void free()
	{
		try
		{
			EventManagerMethods._unwatch(hdl);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, lpmf.bindingSupport()).Throw();
		}
		finally
		{
			// Reset even when the native call throws, so a later call passes 0 rather than the old
			// handle.
			hdl = 0;
		}
	}
	
	public void freeNative()
	{
		try
		{
			EventManagerMethods._delWatch(hdl);
		}
		catch (LibraryRuntimeException e)
		{
			throw ExceptionConverter.convert(e, lpmf.bindingSupport()).Throw();
		}
		finally
		{
			hdl = 0;
		}
	}



}
