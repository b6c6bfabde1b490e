package com.midaza.rt.concurrency;

/**
 * A scheduler servicing concurrent operations on resources.
 * For concurrency control, a scheduler has three tasks. The first task is
 * to evaluate and lock the resource on which a concurrent operation is
 * requested, the second is to forward the request to storage mechanism and the 
 * last is to decide the result of the concurrent operation.
 * 
 *
 * @see com.midaza.rt.concurrency.SchedulerResult
 * @see com.midaza.rt.concurrency.ConcurrentOperation
 * @see com.midaza.rt.concurrency.ConcurrencyControlService
 */
public interface Scheduler
{
    /**
     * Creates the context that is passed to the submit methods of this scheduler. A top-level
     * context has a null getParent(), and TransactionContext.conflicts never reports a clash
     * between a context and its own ancestors or descendants, so a nested context never conflicts
     * with its parent line. The submit methods declare InterruptedException, so callers have to be
     * ready for the call to be interrupted. Revocation is switched with useRevocation(boolean).
     * TransactionContext.tryUnlock asks the Revocation set on the context and, when none is set,
     * only answers true once the context is inactive. Results come back as SchedulerResult values
     * and are read through canExecute, needsVerification and mustAbort.
     */
    public abstract TransactionContext createTransactionContext(
            TransactionContext parentContext);

    /**
     * Returns if this scheduler requires explicit unlocking.
     * @return <tt>true</tt> if and only if this scheduler requires 
     *         unlocking.
     */
    public abstract boolean requiresExplicitUnlock();

    /**
     * Submits an operation on a resource on behalf of the given transaction
     * context.
     * @param tc the transaction context that requests the given operation.
     * @param res the resource on which the operation is requested.
     * @param cc the concurrent operation that is requested.
     * @throws CCSException the scheduler failed to perform it's task.
     */
    public abstract SchedulerResult submitOperation(TransactionContext tc, 
                                                    Object res, ConcurrentOperation cc) 
                                                    throws InterruptedException, CCSException;

   /**
    * Submit a unit of work that is part of a top level transaction context. 
    * If the top level transaction context is not the owner of the work 
    * (i.e. does not contain the mandant), only a &quot;meta unlocking&quot; of 
    * the unit of work has to be performed by the scheduler.
    * 
    * @param tc the transaction context the unit of work is submitted
    * @param res the resource that is part of the unit of work
    * @param cc the concurrent operation to perform on the resource
    * @return SchedulerResult.EXECUTE when the work can be executed without
    *      further lock management or SchedulerResult.VERIFY when furhter 
    *      lock management has to performed 
    * @throws CCSException the scheduler failed to perform it's task.
    */
    public abstract SchedulerResult submitWork(TransactionContext tc,
                                     Object[] res,
                                     ConcurrentOperation[] cc)
                                     
                                     throws InterruptedException, CCSException;

    /**
     * Submit a set of resources related to the given transaction context. The
     * scheduler has to determine itself which of the units of work <i>tc</i>
     * is permitted to take over.
     *
     * @param tc the transaction context the unit of work is submitted
     * @param res the resource that is part of the unit of work
     * @param cc the concurrent operation to perform on the resource
     * @return SchedulerResult.EXECUTE when the work can be executed without 
     *         further lock managment or SchedulerResult.VERIFY when further 
     *         lock management has to be performed.
     * @throws CCSException the scheduler failed to perform it's task.
     */
    public abstract SchedulerResult submitTransaction(TransactionContext tc, 
                                           Object[] res, 
                                           ConcurrentOperation[] cc) 
                                           throws InterruptedException, CCSException;

    /**
     * Frees up all resources claimed by this scheduler.
     * @exception CCSException the scheduler failed to perform it's task.
     */ 
    public abstract void close() throws CCSException;

    /**
     * Returns the usage of the revocation.
     * @return <tt>true</tt> if and only if this scheduler supports revocation.
     * @see #useRevocation(boolean)
     */
    public abstract boolean useRevocation();

   /**
    * Switches on/off revocation.
    * @param value <tt>true</tt> if and only if revocation has to be used.
    * @see #useRevocation()
    */
    public abstract void useRevocation (boolean value);
}
