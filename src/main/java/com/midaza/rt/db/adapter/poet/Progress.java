/*
 * Bridges native progress callbacks from the POET backend to the factory's event sink. init
 * registers this object with EventManagerMethods and stores the returned native handle in hdl. The
 * native side then calls dispatch, which turns the event type into a fireProgress* call on the
 * source object and turns a listener's refusal into a nonzero return code. free and freeNative
 * release the registration through different native calls and do nothing while hdl is 0.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.EventManagerMethods;
import com.midaza.rt.backend.poet.ProgressCallback;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.util.resource.Resource;

public class Progress
			extends ProgressCallback
			implements Resource
{
	private Object src;
	protected long hdl;
	LocalPersManagerFactory lpmf;

	public static final int STARTING	= 0x01;
	public static final int FINISHED	= 0x02;
	public static final int PROGRESS	= 0x04;
	public static final int INFORMATION	= 0x08;

	/**
	 * Registers nothing, so hdl stays 0 until init is called.
	 */
	protected Progress()
	{

	}

	protected Progress(POETDatabase db, Object obj)
	{
		init(db, obj);
	}

	protected void init(POETDatabase db, Object obj)
	{
		src = obj;
		lpmf = db.getLocalPersManagerFactory();
		if (obj instanceof LocalPersistenceManager)
		{
			db.check();
			progress(db, (POETTransaction) ((LocalPersistenceManager) obj).getTransaction());
		}
		else if (obj instanceof LocalPersManagerFactory)
		{
			// With no open native database handle, nothing is registered; hdl stays 0 and free and
			// freeNative later skip the native release.
			if (db.hdl != 0)
			{
				progress(db, null);
			}
		}
		else
			throw db.getLocalPersManagerFactory().bindingSupport().runtime(
						"don't know how to get progress for object of class "
						+ obj.getClass().getName()).Throw();
	}

	protected void progress(POETDatabase db, POETTransaction txn)
	{
		// A missing transaction is passed as handle 0, so the registration depends only on the
		// database handle.
		hdl = EventManagerMethods._progress(this, db.hdl, ((txn != null) ? txn.hdl : 0));
	}

	@Override
	public int dispatch(int type, int amount, String directive, String explanation, int info)
	{
		boolean ret = true;
		int rc = 0;

		try
		{
			switch (type)
			{
				case STARTING:	ret = lpmf.getEventSink().fireProgressStarted(src);
								break;
				case FINISHED:	ret = lpmf.getEventSink().fireProgressFinished(src);
								break;
				case PROGRESS:	ret = lpmf.getEventSink().fireProgress(src, amount);
								break;
				case INFORMATION: 	ret = lpmf.getEventSink().fireProgressInfo(src,
										directive, explanation, info);
									break;
			}
		}
		catch (Throwable e)
		{
			//a failing listener does not cancel the operation
		}

		// Only a listener that returns false makes the return value 4. Unknown types, true results
		// and thrown failures all leave ret true and give 0.
		if (!ret)
			rc = 4;

		return rc;
	}

	public void free()
	{
		if (hdl != 0)
			EventManagerMethods._unprogress(hdl);
	}
	
	public void freeNative()
	{
		if (hdl != 0)
			EventManagerMethods._delProgress(hdl);
	}


}
