/*
 * Supplies schedulers by building a new PCCSClient on each createScheduler call, passing the
 * caller's scope and configuration with the path below.
 */
package com.midaza.rt.concurrency.scheduler.client;

import com.midaza.rt.concurrency.CCSException;
import com.midaza.rt.concurrency.Scheduler;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.scope.Scope;

public class Factory implements com.midaza.rt.concurrency.Factory {
    /**
     * Configuration path given to every PCCSClient built here.
     */
    public static final String[]		DEFAULT_CFG_PATH = { "concurrency", "client" };


	public Scheduler createScheduler(Scope scope, Context cfg) throws CCSException
	{
	    return new PCCSClient(scope, cfg, DEFAULT_CFG_PATH);
	}
}
