package com.midaza.rt.concurrency.delegating;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.LockService;
import com.midaza.rt.db.LockServiceFactory;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.scope.Scope;

import java.util.Properties;

/**
 * This class wraps the LockServiceFactory provided by POET and wraps its lock services
 * with a WaitingLockServiceImp that waits for some time whenever a request for a lock 
 * is not granted and retries the request.
 */
public class LockServiceFactoryImp implements LockServiceFactory
{

	/**
	 * Lock services come from POET's own factory; this class only adds retrying around them.
	 */
	private LockServiceFactory _delegate = new com.midaza.rt.db.adapter.poet.LockServiceFactoryImp();
	private int tries;
	private int delay;
	private BindingSupport bindingSupport;

	
	public void setCacheRevocation(Object cacheTxn)
	{
		_delegate.setCacheRevocation(cacheTxn);
	}


	public LockService createLockService(LocalTransaction ltxn)
	{
		// The retry settings are the ones read by initialize. Before it runs both are 0, so a
		// refused lock is not retried.
		return new WaitingLockServiceImp( _delegate.createLockService(ltxn), tries, delay, bindingSupport );
	}
	
	public void databaseClosed()
	{
		_delegate.databaseClosed();
	}

	public void initialize(Context context, Scope scope, LocalPersManagerFactory factory)
	{
		try
		{
			/* initialize the LockServiceFactory provided by POET */
			_delegate.initialize(context, scope, factory);
		
			bindingSupport = factory.bindingSupport();
			Properties props = factory.getBackendProperties("POET");
			// The retry count defaults to 1 and the delay to 300 milliseconds. Non-numeric values
			// throw here and are wrapped by the catch below.
			tries = Integer.parseInt(props.getProperty( "lockRetryCount", "1" ));
			delay = Integer.parseInt(props.getProperty( "lockRetryDelay", "300" ));
			
			// A count below 1 becomes 1 and a negative delay becomes 300, since Thread.sleep
			// rejects negative values.
			if( tries<1 )
				tries = Integer.parseInt("1");
	  	
			if( delay<0 )
				delay = Integer.parseInt("300");
		}
		catch (Exception e)
		{
			throw factory.bindingSupport().runtime("Problems while initializing the delegating lockservice", e).Throw();
		}
	}

}
