/*
 * Forwards object lock and unlock requests to the POET transaction by object reference and rejects
 * class locks; abort, commit, checkpoint and verify do nothing here.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.LockService;

/**
 * Implementation of LockService for POET.
 * 
 */
class LockServiceImp implements LockService 
{
		private POETTransaction txn;
	
	LockServiceImp(LocalTransaction t)
	{
		// The transaction must be a POETTransaction, and building the service sets up its POET
		// locking.
		txn = (POETTransaction)t;
		txn.initializePOETLocking();
	}

	public void setLock(LocalStateManager ref, short lockMode) 
	{
		txn._setLock(ref.getRef(), lockMode);
	}
	
	public void setClassLock(short classId, short lockMode) 
	{
		// Always throws, whatever the class id or mode.
		throw txn.bindingSupport().runtime("Class lock is not supported").Throw();
	}

	public void unsetLock(LocalStateManager ref, short lockMode) 
	{
		txn._unsetLock(ref.getRef(), lockMode);
	}

	public void abort() 
	{	
	}

	public void commit() 
	{
	}

	public void checkpoint() 
	{
	}
	
	public void verify()
	{
	}

	public boolean supportsImplicitReadLocks()
	{
		return true;
	}
}
