package com.midaza.rt.concurrency.scheduler.strict2pl;

import com.midaza.rt.concurrency.CCSException;
import com.midaza.rt.concurrency.ConcurrentOperation;
import com.midaza.rt.concurrency.SchedulerResult;
import com.midaza.rt.concurrency.TransactionContext;
import com.midaza.rt.concurrency.scheduler.GenericScheduler;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Strict two-phase locking scheduler (abrev. S2PL).
 * This scheduler resolves conflicts with Strict 2PL and
 * the TIMEOUT rule.
 */
public class Scheduler extends GenericScheduler {

	/** Configuration property for initialCapacity. */
	final static String KEY_INITIAL_CAPACITY = "initialCapacity";

	/** Configuration property for timeOut. */
	final static String KEY_TIMEOUT = "timeOut";

	/** Configuration property for retry. */
	final static String KEY_RETRY = "retry";

	/** Configuration property for prioritySignificance. */
	final static String KEY_PRIORITY_SIGNIFICANCE = "prioritySignificance";

	/** Configuration property for enablePriorities. */
	final static String KEY_PRIORITY_CHECK = "enablePriorities";

	/** Configuration property for priorityIncrement. */
	final static String KEY_PRIORITY_INCREMENT = "priorityIncrement";

	/** Timeout period used to resolve conflicts (millisec, 0=declare immediately) */
	protected int timeout = 0;
	/** Retry count for TIMEOUT conflict resolution */
	protected int retry = 0;
	/** Enable or disable transaction priorities (for timeout-only set to false too) */
	protected boolean enablePriorities = true;
	/** How much is priority worth in conflict statisfaction? (significance factor for priorities) */
	protected int prioritySignificance = 10;
	/** Transaction priority increment on timeout + retry */
	protected int priorityIncrement = 2;
	/** The conflict information stored globally */
	protected SchedulerEntryTable locks;

	/** Debug flag, disabled. */
	final static public boolean DEBUG_INFO = false;
	/**
	 * Shared by all instances. It is opened on first use as "strict2pl.log", replacing any
	 * existing content.
	 */
	private static PrintStream output;

	private static synchronized PrintStream getOutput() throws CCSException
	{
		if (output == null) {
			try {
				output = new PrintStream(
						new FileOutputStream("strict2pl.log"));
			} catch (Exception ex) {
				throw new CCSException("opening log-file \"strict2pl.log\" failed!", ex);
			}
		}
		return output;
	}

	private void showResult(String s, Object txn, int spos, Object obj)
		throws CCSException
	{
		getOutput().println("return "+s+" result="+txn+" exit="+spos);
	}

	/**
	 * Create and initialize the scheduler.
     * @param context the context for loading class resources and environment variables.
     * @param scopeNames the scope name the server will live in.
	 * @throws CCSException on any problem to load e. g. other resources.
	 */
	public Scheduler(Context context, String[] scopeNames) 
        throws CCSException
	{
		int initialCapacity = 0;
		try {
		  	timeout = context.getInteger(scopeNames, KEY_TIMEOUT, timeout);
			retry = context.getInteger(scopeNames, KEY_RETRY, retry);
			initialCapacity = context.getInteger(scopeNames, KEY_INITIAL_CAPACITY, initialCapacity);
			prioritySignificance = context.getInteger(scopeNames, KEY_PRIORITY_SIGNIFICANCE, prioritySignificance);
			priorityIncrement = context.getInteger(scopeNames, KEY_PRIORITY_INCREMENT, priorityIncrement);
			enablePriorities = context.getBoolean(scopeNames, KEY_PRIORITY_CHECK, enablePriorities);
			// When priorities or a timeout are in use, at least one retry is forced. This gives
			// two tries: earlier ones may bid or wait, and the last declares the conflict.
			if ((enablePriorities || timeout > 0)
			    && retry <= 0)
            {
				retry = 1;
			}
		} catch (ContextException ex) {
			throw new CCSException("could not determine scheduler configuration for \"strict2pl\"", ex);
		}
        // The table is built only after the configuration has been read; the default
        // initialCapacity is 0.
        locks = new SchedulerEntryTable(initialCapacity);
	}

	/**
	 * Allocate a transaction context for S2PL transactions.
     * @param txn the transaction context the new transaction is derived from or null.
     * @return the transaction context for the new transaction.
	 */
	@Override
	public TransactionContext createTransactionContext(TransactionContext txn)
	{
		return new Strict2PLTransactionContext(txn);
	}

	/**
	 * Accept or reject (pres. delay) the granting of an operation.
     * <p>The granting behavior is according to strict 2PL is configured.
     *    VERIFY of regular operations means delay until commit or abort (strict behavior).
     *
     * @param g_txn the context of the owning transaction.
     * @param objId global identification of the object to lock. null for internal lock.
     * @param op the concurrent operation for which is to be scheduled
     * @return scheduler dependent result: sequentialize, execute, abort etc.
     * @throws InterruptedException if waiting has been aborted by a revocation.
     * @throws CCSException on any other problem.
	 */
	public SchedulerResult submitOperation(
        TransactionContext g_txn, Object objId, ConcurrentOperation op)
		throws InterruptedException, CCSException
    {
        // g_txn must come from createTransactionContext; any other type fails with
        // ClassCastException.
        Strict2PLTransactionContext txn = (Strict2PLTransactionContext)g_txn;

		if (op == ConcurrentOperation.BEGIN) {
			return SchedulerResult.EXECUTE;
		} else if (txn.isActive() == false) {
			// abort if transaction is already aborted
			if (op == ConcurrentOperation.ABORT) {
				return SchedulerResult.EXECUTE; // allow user or system abort
			} else	{
                return SchedulerResult.ABORT;
            }
		} else if (op == ConcurrentOperation.VERIFY) {
            // Activity is checked again under the transaction's monitor, because another thread
            // may have deactivated it since the first check.
            synchronized (txn) {
    			if (txn.isActive() == false) {
                    return SchedulerResult.ABORT;
                }
	    		txn.markVerified();
            }
			return SchedulerResult.EXECUTE;
		} else if (op.isTerminating()) {
            synchronized (txn) {
    			if (txn.isActive() == false) {
	    			if (op == ConcurrentOperation.ABORT) {
		    			return SchedulerResult.EXECUTE; // allow user or system abort
			    	}
			    	return SchedulerResult.ABORT;
                }
    			// Locks stay in their entries. Entries skip inactive owners, and compress_ drops
    			// them later.
    			txn.setInactive();
            }

			return SchedulerResult.EXECUTE;
		}

		try {
    		// get corrected waiting times
	    	int lockTimeout = txn.getLockTimeOut();
   			int lockRetry   = txn.getLockRetry();
            // A negative per-transaction value means using the scheduler's configured value.
            if (lockTimeout < 0) { lockTimeout = timeout; }
            if (lockRetry < 0) { lockRetry = retry; }
            if (lockTimeout > 0 && lockRetry <= 0) { lockRetry = 1; }
		    // For example, retry 2 gives 3 tries. Only the last try forgoes priorities and
		    // waiting.
		    int tries = (lockRetry > 0) ? (lockRetry + 1) : 1;
        	int txnPriority = txn.getPriority();
            int conflictResult;

            do {
        		// iterate over operations of entry and try to resolve conflict in any case
	            final SchedulerEntry entry = locks.lookup(objId);
                synchronized (entry) {
                    if (txn.isActive() == false) {
                        return SchedulerResult.ABORT;
                    }

                    while (entry.isEntryEqual_(objId)
                            && tries-- > 0)
                    {
        		        // try to resolve conflict
			            if (tries == 0) { // Priorities and timeout not possible in last attempt => declare conflict
	    			        // Last try: no bidding and no waiting, so an existing conflict is
	    			        // declared at once.
	    			        conflictResult = entry.conflictingTransaction_(txn, op, txnPriority, false, 0, prioritySignificance);
        			    } else {
    		    			// Priorities and timeout are possible in first attempts
		    			    conflictResult = entry.conflictingTransaction_(txn, op, txnPriority, enablePriorities, lockTimeout, prioritySignificance);
	        		    }

                        if (conflictResult == SchedulerEntry.CONFLICT_NONE) {
		    	            // VERIFY when priorities are enabled, EXECUTE otherwise.
		    	            return enablePriorities ? SchedulerResult.VERIFY : SchedulerResult.EXECUTE;
                        } else if (conflictResult == SchedulerEntry.CONFLICT_RESOLVED) {
                            // A revoked lock does not consume a try.
                            ++tries; // keep retry count by compensating decrement
        	    	    } else {
                            if (tries == 0) {
                                return SchedulerResult.REJECT; // Always reject an access that conflicts with any concurrent child transaction
                            }
                            // increase priority of transaction
		        	        txnPriority += priorityIncrement;
                        }
                    }
                }
    	    } while (true);
		} catch (OutOfMemoryError ex) {
            // Running out of memory, for example while growing entry arrays, rejects the
            // operation.
            return SchedulerResult.REJECT;
		}

	}

	/**
	 * The two phase locking method does <i>not</i> require an explicit unlock.
     * This is achieved by the short-circuiting usage in the usual transaction sequence.
     * @return always false
	 */
	public boolean requiresExplicitUnlock()
	{
		// Locks are released when the transaction commits or aborts, so no unlock request is
		// needed.
		return false;
	}
}
