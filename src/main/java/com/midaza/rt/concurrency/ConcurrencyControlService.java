package com.midaza.rt.concurrency;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.scope.Scope;

/**
 * A concurrency control service.
 * 
 *
 */
public final class ConcurrencyControlService 
{
    /**
     * The name of the section in the context.
     * @see com.midaza.rt.util.context.Context
     */
    public static final String SECTION = "concurrency";

    /**
     * The path to the key/value pairs.
     * @see com.midaza.rt.util.context.Context
     */
    public static final String[] PATH = new String[] {SECTION};

    /**
     * The key of the scheduler name in the context.
     */
    public static final String KEY_SCHEDULER = "scheduler";
    /**
     * The scheduler based on a locking scheme to perform the strict two phase 
     * locking.
     */
    public static final String DEFAULT_SCHEDULER = 
            "com.midaza.rt.concurrency.scheduler.strict2pl";

    private Context ctx = null;
    
    /**
     * Constructs a ConcurrencyControlService within a given context.
     * @param ctx the context which controls the behaviour of the CCS instance.
     */
    public ConcurrencyControlService(Context ctx)
    {
        this.ctx = ctx;
    }    
    
    private Context getContext()
    {
        return ctx;
    }
    
    /**
     * Creates a scheduler based on the specified scope.
     * If no scheduler is configured, the default scheduler 
     * ("com.midaza.rt.concurrency.scheduler.strict2pl") is created.
     * @param scope the scope of this concurrency control service instance.
     * @throws CCSException Thrown by a broken or unknown scheduler.
     * @see com.midaza.rt.concurrency.Scheduler
     */ 
    public Scheduler makeScheduler(Scope scope) throws CCSException
    {
        String scheduler = null;
        
        try
        {
            if (scope != null)
            {
                // The last entry of the returned path is replaced by SECTION, so the key is read
                // from the concurrency section at the scope's level; an empty path would throw
                // ArrayIndexOutOfBoundsException here.
                String[] scopePath = scope.getPath(1);
                scopePath[scopePath.length-1] = SECTION;
                scheduler = getContext().get(scopePath, KEY_SCHEDULER, null);
            }
            // Lookup order is the scope-specific section, then the top-level concurrency section,
            // then DEFAULT_SCHEDULER; a null scope skips the first step.
            if (scheduler == null)
            {
                // use parent class path
                scheduler = getContext().get(PATH, KEY_SCHEDULER, null);
            }
            if (scheduler == null)
            {
                // set default
                scheduler = DEFAULT_SCHEDULER;
            }
        }
        catch (ContextException e)
        {
            throw new CCSException("could not determine scheduler", e);
        }

        return makeScheduler(scope, scheduler);
    }
    
    /**
     * Creates a specific scheduler.
     * A name without a package is looked up in the package
     * "com.midaza.rt.concurrency.scheduler".
     * @param scope the scope of the scheduler
     * @param scheduler the name of the scheduler.
     * @throws CCSException Thrown by a broken or unknown scheduler.
     * @see com.midaza.rt.concurrency.Scheduler
     * @see com.midaza.rt.concurrency.Factory
     */ 
    public Scheduler makeScheduler(Scope scope, String scheduler) throws CCSException
    {
        String name, packageName;
        // A name without a dot is taken as a subpackage, so "strict2pl" loads
        // com.midaza.rt.concurrency.scheduler.strict2pl.Factory, while a dotted name is used as the
        // full package. Either way name is the last segment and is used only in error messages. A
        // null scheduler throws NullPointerException here.
        int lio = scheduler.lastIndexOf('.');
        if ( lio == -1 )
        {
            packageName = "com.midaza.rt.concurrency.scheduler."+scheduler;
            name = scheduler;
        }
        else
        {
            packageName = scheduler;
            name = scheduler.substring(lio+1);
        }
            
        Factory factory = null;
        try 
        {
            // The class must be called Factory, extend or implement Factory and have a public
            // no-argument constructor; a wrong type ends in ClassCastException and is reported as
            // broken.
            factory = (Factory)Class.forName(packageName + ".Factory").newInstance();
        }
        catch ( ClassNotFoundException ce ) 
        {
            throw new CCSException("unknown scheduler for concurrency control service: "+name);
        }
        catch ( Exception e ) 
        { 
            throw new CCSException("broken scheduler for concurrency control service: "+name);
        }
       
        // A new scheduler is created on every call; nothing here keeps it.
        return factory.createScheduler(scope, getContext());
    }
}
