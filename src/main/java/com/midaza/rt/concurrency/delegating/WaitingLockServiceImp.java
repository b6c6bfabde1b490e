package com.midaza.rt.concurrency.delegating;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LockService;

/**
 * Wraps a lock service so that setLock and setClassLock are retried when the lock is refused; all
 * other calls pass straight through.
 */
class WaitingLockServiceImp implements LockService
{

	private LockService _delegate;
	private int numTries;
	private int delay;
	private BindingSupport bindingSupport;

	WaitingLockServiceImp( LockService ls, int nt, int dl, BindingSupport bs )
	{
		_delegate = ls;
		numTries = nt;
		delay = dl;
		bindingSupport = bs;
	}

	public void setLock( LocalStateManager sm, short mode )
	{
		int nTries=0;
		do
		{
			try
			{	
				/* Try to get the requested lock. If this wasnt possible the delegate lock service 
				   throws a RuntimeException.
				*/
				_delegate.setLock( sm, mode );
				return;
			}
			catch (RuntimeException e)
			{
				// numTries counts retries, not attempts. With numTries 1 and delay 300, the
				// delegate is called at most twice, with one 300 ms pause. Failures other than
				// lock-not-granted are rethrown at once.
				if( nTries++ < numTries && bindingSupport.isLockNotGranted(e) )
				{
					/* try again */
					try { Thread.sleep(delay); } catch (InterruptedException e1) { Thread.currentThread().interrupt(); throw e; }
				}
				else
					/* don't care what happened, rethrow the exception anyway */
					throw e;
			}
			
		} while(true);

	}

	public void setClassLock( short classId, short mode )
	{
		int nTries=0;
		do
		{
			try
			{	
				/* Try to get the requested lock. If this wasnt possible the delegate lock service 
				   throws a RuntimeException.
				*/
				_delegate.setClassLock( classId, mode );
				return;
			}
			catch (RuntimeException e)
			{
				// Same retry rule as setLock.
				if( nTries++ < numTries && bindingSupport.isLockNotGranted(e) )
				{
					/* try again */
					try { Thread.sleep(delay); } catch (InterruptedException e1) { Thread.currentThread().interrupt(); throw e; }
				}
				else
					/* don't care what happened, rethrow the exception anyway */
					throw e;
			}
			
		} while(true);
	}

	
	public void unsetLock( LocalStateManager sm, short mode )
	{
		_delegate.unsetLock( sm, mode );
	}

	public void abort()
	{
		_delegate.abort();
	}

	public void commit()
	{
		_delegate.commit();
	}

	public void checkpoint()
	{
		_delegate.checkpoint();
	}

	public void verify()
	{
		_delegate.verify();
	}

	public boolean supportsImplicitReadLocks()
	{
		return _delegate.supportsImplicitReadLocks();
	}

}
