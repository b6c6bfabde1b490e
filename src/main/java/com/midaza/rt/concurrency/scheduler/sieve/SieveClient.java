package com.midaza.rt.concurrency.scheduler.sieve;

import com.midaza.rt.concurrency.CCSException;
import com.midaza.rt.concurrency.ConcurrencyControlService;
import com.midaza.rt.concurrency.ConcurrentOperation;
import com.midaza.rt.concurrency.Revocation;
import com.midaza.rt.concurrency.Scheduler;
import com.midaza.rt.concurrency.SchedulerResult;
import com.midaza.rt.concurrency.TransactionContext;
import com.midaza.rt.concurrency.scheduler.GenericTransactionContext;
import com.midaza.rt.util.container.MapOfLongToObject;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.scope.Scope;
import com.midaza.rt.util.scope.ScopeFactory;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Client part of the sieve scheduler.
 * It maintains the locks for its transactions.
 * An Object LockEntry describes the lock on an object and the owning transactions.
 * All objects are stored in a map and accessed by the global object id.
 */
public class SieveClient
	implements SieveConstants, Scheduler, Revocation
{
	/** The LockEntries describing the onwership of objects by transactions. */
	private volatile MapOfLongToObject lockEntries;

	/** A runnning client scheduler. */
	private Scheduler clientScheduler;
    /** The context to use for client transactions. */
    private TransactionContext clientTransactionContext;
    /** The context to use for cache transactions. */
    private TransactionContext cacheTransactionContext;

    /** The default scope, used when no scope is given. */
    public final static Scope DEFAULT_SCOPE = ScopeFactory.get().createScope("default");
    /**
     * Never null after construction: a null scope argument falls back to DEFAULT_SCOPE.
     */
    private final Scope scope;

	/** The number of commits executed in this transaction. */
	private int nCommits;

	/** The time in milliseconds to wait on a locked object. */
	private int timeOut;
	/** The number of waiting retries. */
    private int retries;

    /**
     * The level of informational output during processing.
     * A higher value represents more output.
     * No output can be specified by verbose mode 0.
     */
    private int verboseMode;

    /**
     * The name of the stream for the output of processing information.
     * A substitute for System.out.
     * No name means System.out.
     */
    private String outPutName;
    /**
     * The stream for the output of processing information.
     */
    private PrintStream outPut;

    /** The verbose level deamed as normal for output information during processing. */
    final static int VERBOSE1 = 1;
    /** The verbose level for more output information during processing. */
    final static int VERBOSE2 = 5;
    /** The verbose level for the most detailed output information. */
    final static int VERBOSE3 = 10;

    /**
     * Get the time in milliseconds for the next wait.
     * @return the timeout in milliseconds.
     */
    private int getTimeOut()
    {
        return this.timeOut;
    }

    /**
     * Get the number of retries to set a lock.
     * @return the number of retries.
     */
    private int getRetries()
    {
        return this.retries;
    }

    /**
     * Return the stream for informational output, opening it on first use.
     * @return the configured output stream or System.out.
     */
    private PrintStream getOutPut() throws CCSException
    {
        // The stream is opened only on first use. A configured name is opened as a file, replacing
        // any existing content. If opening fails, outPut stays null, so the next call tries again.
        if (outPut == null) {
            if (outPutName != null) {
                try {
                    outPut = new PrintStream(new FileOutputStream(outPutName));
                } catch (Exception ex) {
                    throw new CCSException("creating output stream failed ", ex);
                }
            } else {
                 outPut = System.out;
            }
        }
        return outPut;
    }

    /**
     * Write a message to informational output.
     * @param msg message to write.
     */
    private void info(Object msg) throws CCSException
    {
        getOutPut().println(msg);
    }

    /**
     * Write a message to informational output.
     * @param msg message to write.
     * @param lvl verbose level to get output.
     */
    private void info(Object msg, int lvl) throws CCSException
    {
        // Messages print only when verboseMode reaches lvl. Verbose mode 0 suppresses every level
        // from VERBOSE1 up.
        if (verboseMode >= lvl) { info(msg); }
    }

	/**
	 * Return the location storing the LockEntries.
	 * The location will be created whenever the first lock is set.
     * @return table of hash entries describing object lockings.
	 */
	private MapOfLongToObject getLockEntries()
	{
		// The map is created on first access. The second check inside the lock makes two racing
		// threads end up with one map.
		if (lockEntries == null) {
            synchronized (this) {
    			if (lockEntries == null) {
    				lockEntries = new MapOfLongToObject();
                }
            }
        }
		return lockEntries;
	}

	/**
	 * Find and return the LockEntry for the given object.
     * @param objId global identification of the object.
     * @return the lock entry describing locking information for the object.
	 */
	private LockEntry getLockEntry(Object objId)
	{
        LockEntry result;
        // All reads and writes of the map synchronize on the map instance itself.
        synchronized (getLockEntries()) {
    		// objId must be a Number; any other type fails with ClassCastException.
    		result = (LockEntry)getLockEntries().get(((Number)objId).longValue());
        }
		return result;
	}

	/**
	 * Find and return the LockEntry for the given object.
     * If no entry exist, it will be created.
     * @param objId global identification of the object.
     * @return the lock entry describing locking information for the object.
	 */
	private LockEntry getOrCreateLockEntry(Object objId)
	{
        // Lookup and insert run under one lock, so concurrent callers for the same id receive the
        // same entry.
        synchronized (getLockEntries()) {
            long id = ((Number)objId).longValue();
		    LockEntry lockEntry = (LockEntry)getLockEntries().get(id);
		    if (lockEntry == null) {
			    lockEntry = new LockEntry(id);
			    getLockEntries().put(lockEntry.getObjId(), lockEntry);
            }
            return lockEntry;
        }    
	}

	private Scheduler getClientScheduler() throws CCSException
	{
		if (clientScheduler == null) {
            throw new CCSException("SieveClient.clientScheduler is not initialized, please contact technical support!");
        }
		return clientScheduler;
	}

	/**
	 * Delegate the operation to the client scheduler.
     * Negated operations are only passed on if the client scheduler requires explicit unlocks.
     * @param vTxn the virtual transaction context
     * @param objId global identification of the object.
     * @param op the operation to queue
     * @return result for the client scheduler
     * @throws CCSException for any error
	 */
	private SchedulerResult schedulerSubmitOperation(
        TransactionContext vTxn, Object objId, ConcurrentOperation op)
        throws CCSException
	{
        SchedulerResult result = SchedulerResult.EXECUTE;
        try {
    		// Negated operations reach the client scheduler only when it needs explicit unlocks.
    		// Otherwise the result stays EXECUTE.
    		if (!op.isNegated()
                || getClientScheduler().requiresExplicitUnlock())
            {
    			// Every virtual transaction is forwarded under the single shared
    			// clientTransactionContext, not under vTxn.
    			result = getClientScheduler().submitOperation(clientTransactionContext, objId, op);
            }
        } catch (InterruptedException ex) {
            throw new CCSException("clients scheduler submitOperation failed", ex);
        }
        if (verboseMode >= VERBOSE2) {
            info("SCHED_OP("+op+") txn="+vTxn+" --> "+result);
        }
		return result;
	}

	/**
	 * Set the lock for the given operation on the virtual client itself.
     * @param vTxn the virtual transaction context
     * @param objId global identification of the object.
     * @param op the operation to queue
     * @return result for the client scheduler
     * @throws CCSException for any error
	 */
	private SchedulerResult localOperation(
        TransactionContext vTxn, Object objId, ConcurrentOperation op)
        throws CCSException
	{
        // Stays REJECT when another transaction conflicts or the entry refuses the operation.
        SchedulerResult result = SchedulerResult.REJECT;

		LockEntry lockEntry = getLockEntry(objId);
		if (lockEntry == null) {
            // The entry is expected to exist already: submitOperation creates it before tryToLock
            // runs.
            throw new CCSException("ObjectLockEnty object not found, please contact technical support!");
        } else {
            synchronized (lockEntry) {
                TransactionContext bidTxn = lockEntry.isConflicting(op, vTxn);
                if (bidTxn == null) {
                    if (lockEntry.executeOperation(op, vTxn)) {
                        result = SchedulerResult.VERIFY;
                        if (op.isNegated()) {
                            // A released lock wakes one thread waiting in tryToLock on this entry.
                            lockEntry.notify();
                        }
                    }
        		}
                if (verboseMode >= VERBOSE2) {
                    info("LOCAL_OP("+op+") txn="+vTxn
                        +" obj="+((Number)objId).longValue()
                        +" conflict="+bidTxn+" --> "+result);
                }
            }
        }
		return result;
	}

	/**
	 * Create and initialize all members for the Scheduler.
     * @param scope the scope the scheduler will live in, or null for the default scope.
     * @param context the context for loading class resources and environment variables.
     * @param scopeNames the names used to look up the configuration.
	 * @throws CCSException on any problem to load e. g. other resources.
	 */
	public SieveClient(Scope scope, Context context, String[] scopeNames)
        throws CCSException
	{
        this.scope = scope == null ? DEFAULT_SCOPE : scope;

        String clientSchedulerClassName = "client";
		try {
			// Defaults: timeOut 0 retries without waiting, and retries 0 allows a single attempt.
			timeOut = context.getInteger(scopeNames, "timeOut", 0);
			retries = context.getInteger(scopeNames, "retries", 0);
			clientSchedulerClassName = context.get(scopeNames, "clientScheduler", clientSchedulerClassName);
            verboseMode = context.getInteger(scopeNames, "verboseMode", 0);
            outPutName = context.get(scopeNames, "infoOut", null);
		} catch (ContextException ex) {
            throw new CCSException("could not determine scheduler configuration for \"sieve\"", ex);
        }

        clientScheduler = (new ConcurrencyControlService(context)).makeScheduler(this.scope, clientSchedulerClassName);
        // Revocation is switched on so the client scheduler can call back into tryUnlock on this
        // object, registered two lines below.
        clientScheduler.useRevocation(true);
        clientTransactionContext = clientScheduler.createTransactionContext(null);
        clientTransactionContext.setRevocation(this);
	}

	/**
	 * Start a new transaction and return it's transaction context.
	 * @param ctxCache the context of a parent cache transaction or null.
     * @return the transaction context for the new transaction.
	 */
	public TransactionContext createTransactionContext(TransactionContext ctxCache)
	{
        // Only the first non-null cache context is kept; later ones are ignored. tryUnlock
        // forwards revocations to it.
        if (ctxCache != null && cacheTransactionContext == null) {
            cacheTransactionContext = ctxCache;
        }
        return new GenericTransactionContext(ctxCache);
	}

    /**
     * Try to set the lock for the operation, waiting and retrying on conflicts.
     * @param lockEntry the lock entry of the object
     * @param txn the virtual transaction context
     * @param objId global identification of the object.
     * @param op the operation to queue
     * @return result for the client scheduler
     * @throws CCSException for any error
     */
    private SchedulerResult tryToLock(
        LockEntry lockEntry, TransactionContext txn, Object objId, ConcurrentOperation op)
        throws CCSException
    {
        SchedulerResult result = SchedulerResult.REJECT;

        Object bid = null;
        // Allows retries + 1 attempts; for example, retries 2 gives 3 attempts.
        int retryCount = getRetries() + 1;
        while (retryCount-- > 0) {
            bid = lockEntry.isConflicting(op, txn);
            if (bid != null) {
                // With timeOut 0, a conflict retries at once without waiting.
                if (timeOut > 0) {
                    try {
                        synchronized (lockEntry) {
                            // The caller already holds this monitor; wait releases it until notify
                            // in localOperation or the timeout.
                            lockEntry.wait(getTimeOut());
    					}
    				} catch (InterruptedException ex) {
                        throw new CCSException("could not wait at current transaction", ex);
                    }
    			}
    		} else if (lockEntry.isLockExisting(op)) {
                if (!lockEntry.executeOperation(op, txn)) {
                    result = schedulerSubmitOperation(txn, objId, op);
                } else {
                    result = SchedulerResult.VERIFY;
                }
                break;
    		} else 	{
                // With no lock yet, the client scheduler is asked first and the lock is then
                // recorded locally. A local refusal uses up an attempt and the loop tries again.
                result = schedulerSubmitOperation(txn, objId, op);

                if (result == SchedulerResult.VERIFY
                    || result == SchedulerResult.EXECUTE)
                {
        			result = localOperation(txn, objId, op);
        			if (result == SchedulerResult.VERIFY
    				    || result == SchedulerResult.EXECUTE)
                    {
                        break;
                    }
                }
            }
    	}
        // REJECT when all attempts ran into conflicts.
        return result;
    }

	/**
	 * Submit a single operation for execution.
	 * If it is a lock an actual locking will be tried.
	 * In case of a lock, the call will block if necessary.
     * @param txn the virtual transaction context
     * @param objId global identification of the object.
     * @param op the operation to queue
     * @return result for the client scheduler
     * @throws CCSException for any error
	 */
	public SchedulerResult submitOperation(
        TransactionContext txn, Object objId, ConcurrentOperation op)
        throws CCSException
    {
		SchedulerResult result = SchedulerResult.REJECT;

        if (verboseMode >= VERBOSE2) {
            // A null objId is logged as 0.
            long intObjId = objId!=null ? ((Number)objId).longValue() : 0;
            info("BEFORE("+op+") txn="+txn+" obj="+intObjId);
        }
        if (op == ConcurrentOperation.BEGIN) {
            result = SchedulerResult.EXECUTE;
        } else if (op.isTerminating()) {
            // The commit count decides in close whether the client transaction is committed or
            // aborted.
            if (op == ConcurrentOperation.COMMIT) { nCommits++; }
            result = SchedulerResult.EXECUTE;
			// Terminating operations release no locks here; they only mark the transaction
			// inactive.
			txn.setInactive();
        } else {
            // A null objId leaves the result REJECT.
            LockEntry lockEntry = objId == null ? null : getOrCreateLockEntry(objId);
            if (lockEntry != null) {
                // The entry monitor is held for all attempts, including the waits inside
                // tryToLock.
                synchronized (lockEntry) {
                    result = tryToLock(lockEntry, txn, objId, op);
                }
    		}
        }
        if (verboseMode >= VERBOSE2) {
            long intObjId = objId!=null ? ((Number)objId).longValue() : 0;
            info("SUBMIT("+op+") txn="+txn+" obj="+intObjId+" --> "+result);
        }
		return result;
	}

	/**
	 * Submit all work of the client by delegating it to the client scheduler.
     * @param txn the virtual transaction context
     * @param objIds global identifications of the involved objects.
     * @param ops the operations to queue
     * @return result for the client scheduler
     * @throws CCSException for any error
	 */
	public SchedulerResult submitWork(
        TransactionContext txn, Object[] objIds, ConcurrentOperation[] ops)
        throws CCSException
    {
        try {
		    return getClientScheduler().submitWork(txn, objIds, ops);
        } catch (InterruptedException ex) {
            throw new CCSException("clients scheduler submitWork failed", ex);
		}
	}

	/**
	 * Submit a single transaction as a whole by delegating it to the client scheduler.
     * @param txn the virtual transaction context
     * @param objIds global identifications of the involved objects.
     * @param ops the operations to queue
     * @return result for the client scheduler
     * @throws CCSException for any error
	 */
	public SchedulerResult submitTransaction(
        TransactionContext txn, Object[] objIds, ConcurrentOperation[] ops)
        throws CCSException
    {
        try {
            return getClientScheduler().submitTransaction(txn, objIds, ops);
        } catch (InterruptedException ex) {
            throw new CCSException("clients scheduler submitTransaction failed", ex);
        }
	}

	/**
	 * Does this scheduler need explicit unlocks for setting locks.
     * @return always true
	 */
	public boolean requiresExplicitUnlock()
	{
		return true;
	}

	/**
	 * This sieve scheduler requires explicit unlock requests.
	 * If the unlock has been executed, the cache transaction is asked
     * to revoke the lock as well.
	 * @param objId global identification of the object that should be freed.
	 * @param op the operation that should be freed.
	 * @return true if the unlock has been executed.
	 */
	public boolean tryUnlock(Object objId, ConcurrentOperation op)
		throws CCSException
	{
		boolean result = false;

		LockEntry lockEntry = getLockEntry(objId);
		if (lockEntry != null) {
            synchronized (lockEntry) {
                result = lockEntry.executeUnlock(op);
                if (result) {
                    // The cache transaction is asked to revoke as well. Its failures are ignored,
                    // and the local unlock result stands.
                    if (cacheTransactionContext != null
                        && cacheTransactionContext.getRevocation() != null)
                    {
                        try {
                            cacheTransactionContext.getRevocation().tryUnlock(objId, op);
                            if (verboseMode >= VERBOSE3) {
                                // Here objId may be any Number. The id is printed
                                // as its high and low 32-bit halves as signed ints; for example,
                                // 0x0000000500000007 prints "5:7".
                                long id = ((Number)objId).longValue();
                                info("Sieve.tryUnlock() removing object oid : "+((int)(id >> 32))+":"+((int)id & 0xffffffff)+" from cache");
                            }
                        } catch (CCSException ex) {
                        }
                    }
                }
            }
		}
		if (verboseMode >= VERBOSE2) {
            info("Sieve.tryUnlock() result : "+result);
        }
		return result;
	}

	/**
	 * Close the client lock manager.
     * The client transaction is committed if any commit happened, otherwise
     * aborted, and the client scheduler is closed.
	 */
	public void close()
        throws CCSException
	{
		if (verboseMode >= VERBOSE2) { info("Sieve.close()"); }

        // A failing commit or abort is passed on after the client scheduler and the output are
        // closed.
        try {
    		// One commit or abort under the shared client context ends the client transaction for
    		// all virtual transactions.
    		schedulerSubmitOperation(clientTransactionContext,
                null, nCommits > 0 ? ConcurrentOperation.COMMIT
                                  : ConcurrentOperation.ABORT);
        } finally {
            // Null when the client scheduler was never made, as the submit above then reports.
            if (clientScheduler != null) {
                clientScheduler.close();
            }
            if (outPut != null && outPut != System.out) {
                outPut.close();
            }
        }
	}

    /**
     * Revocation is always enabled.
     */
    public boolean useRevocation()
    {
        return true;
    }

    /**
     * The argument is ignored.
     */
    public void useRevocation(boolean b)
    {
        // fixed enabled, no need to set
    }

}
