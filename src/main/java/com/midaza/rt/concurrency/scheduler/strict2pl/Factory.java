package com.midaza.rt.concurrency.scheduler.strict2pl;

/**
 *	This factory class creates the Strict2PL scheduler. It
 *	initializes the scheduler according to the configuration
 *	attributes found under PATH in the given context.
 */

public class Factory implements com.midaza.rt.concurrency.Factory {
  public final static String SECTION = "strict2pl";
  public final static String PATH[] = {
    "concurrency", SECTION
  };

  public com.midaza.rt.concurrency.Scheduler
    createScheduler(com.midaza.rt.util.scope.Scope scope, com.midaza.rt.util.context.Context ctxt)
    throws com.midaza.rt.concurrency.CCSException {
    // The scope argument is not used; every setting comes from ctxt under PATH, the "concurrency"
    // then "strict2pl" section.
    return new Scheduler(ctxt, PATH);
  }

  public Factory () { }
}
