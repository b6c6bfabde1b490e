package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.LockService;
import com.midaza.rt.db.LockServiceFactory;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.scope.Scope;

/**
 * Implementation of LockServiceFactory for POET.
 * 
 */
public class LockServiceFactoryImp implements LockServiceFactory
{
	/**
	 * Set only by initialize, which must run before setCacheRevocation uses it.
	 */
	private LocalPersManagerFactory pmf;
	/**
     * {@inheritDoc} Not usable for POET database.
     */
    public void setCacheRevocation(Object lockServer)
    {
        // Always throws, because cache revocation needs a lock server.
        throw pmf.bindingSupport().runtime("cache requires lock server").Throw();
    }


    /**
     * @see LockServiceFactory#createLockService(LocalTransaction)
     */
    public LockService createLockService(LocalTransaction t)
    {
        // t must be a POETTransaction; the service casts it.
        return new LockServiceImp(t);
    }
	
	/**
     * {@inheritDoc} Nothing to do (no cache revocation for POET).
     */
    public void databaseClosed()
    {
    }
	
	/**
     * @see LockServiceFactory#initialize(Context, Scope, LocalPersManagerFactory)
     */
    public void initialize(Context context, Scope poetScope, LocalPersManagerFactory pmFactory)
    {
        this.pmf = pmFactory;
    }

}
