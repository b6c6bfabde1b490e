package com.midaza.rt.concurrency.scheduler.sieve;

import com.midaza.rt.concurrency.CCSException;
import com.midaza.rt.concurrency.Scheduler;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.scope.Scope;

/**
 * Scheduler factory that creates a SieveClient configured from the
 * "concurrency/sieve" section of the given context.
 */
public class Factory implements com.midaza.rt.concurrency.Factory
{  
	/**
	 * Configuration section that SieveClient reads its settings from, as the path "concurrency",
	 * "sieve".
	 */
	public static final String DEFAULT_CFG_PATH[] = { "concurrency", "sieve" };
	
    /**
     * Each call builds a new SieveClient, which creates its own client scheduler.
     */
    public Scheduler createScheduler(Scope scope, Context context)
        throws CCSException
    {
        return new SieveClient(scope, context, DEFAULT_CFG_PATH);
    }
}
