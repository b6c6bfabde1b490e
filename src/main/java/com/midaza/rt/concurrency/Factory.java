package com.midaza.rt.concurrency;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.scope.Scope;

/**
 * Factory是Scheduler的工厂.
 */
public interface Factory {
    /**
     * {@code public Scheduler createScheduler(Scope s, Context ctx) throws CCSException}<br>
     * Creates a scheduler controlling scope <tt>scope</tt> as configured
     * by the context parameters.
     *
     * <p>This procedure completes with a <tt>CCSException</tt> if necessary
     * resources could not be configured.
     *
     * @param scope   resource hierarchy controlled by the scheduler
     * @param context Context raw interface
     * @return scheduler
     * @throws CCSException thrown on misconfiguration
     */
    Scheduler createScheduler(Scope scope, Context context) throws CCSException;
}
