package com.midaza.rt.concurrency.scheduler.strict2pl;

import com.midaza.rt.concurrency.CCSException;
import com.midaza.rt.concurrency.ConcurrentOperation;
import com.midaza.rt.util.resource.Pool;

import java.io.PrintStream;

/**
 * Array of transactions contexts with their granted operations.
 * The compatibility between transaction is tested by their operations.
 */
final class SchedulerEntry 
{

	/** The object whose operations are scheduled by this entry */
	private Object obj;
	/** Array of operations for the entry */
	private ConcurrentOperation[] operations;
	/** Array of transactions for the entry */
	private Strict2PLTransactionContext[] transactions;
	/** Number of stored transactions. */
	private int count;

	/** Preset increment factor for capacity of transactions. */
	private static int capacityIncrement = 2;
	/** Preset minimum capacity for transactions. */
	private static final int initialCapacity = 2;

    /** transaction with the highest priority asking for a lock */
    private Strict2PLTransactionContext bidderTxn;
    /** operation requested by the bidding transaction */
    private ConcurrentOperation bidderOp;
    /** priority of the highest bid */
    private int highestBid;

	/** Object pool for SchedulerEntry objects during creation */
	static Pool pool =
		new Pool(new com.midaza.rt.util.resource.Factory() {
           	public Object create() { return new SchedulerEntry(); }
        }, 2000);

	/**
     * Place bid for the next entry action.
     *
     * @param txn the transaction that bids for
     * @param op the operation the transaction bids for
     * @param bid the priority of the bid
	 */
	void placeBid_(Strict2PLTransactionContext txn, ConcurrentOperation op, int bid)
    {
        // With no bidder, highestBid is Integer.MIN_VALUE. Any larger bid therefore short-circuits
        // before bidderTxn is dereferenced.
        if (bid > highestBid
            || bidderTxn.isActive() == false)
        {
            this.bidderTxn = txn;
            this.bidderOp = op;
            this.highestBid = bid;
        }
    }

    /** Special block and txn for a conflict result */
	final static int CONFLICT_NONE = 1;
	/** Special block and txn for a conflict result */
	final static int CONFLICT_RESOLVED = 2;
	/** Special block and txn for a conflict result */
	final static int CONFLICT_UNRESOLVED = 3;

    private void clearBid_()
    {
        bidderTxn = null;
        bidderOp = null;
        highestBid = Integer.MIN_VALUE;
    }

	/**
	 * Store the transaction context and operation given in the SchedulerEntry.
     * @param obj the object which holds the scheduled operations.
	 */
	private void init_(Object obj)
	{
        this.obj = obj;
		// New arrays are allocated because freeResources_ drops them when an entry goes back to
		// the pool.
		transactions = new Strict2PLTransactionContext[initialCapacity];
		operations = new ConcurrentOperation[initialCapacity];
        this.count = 0;
        clearBid_();
	}

	/**
	 * Release all resources of this scheduler entry without actually destroying the object.
	 */
	private void freeResources_()
	{
        // With obj null, isEntryEqual_ is false, so a pooled entry matches no id.
        this.obj = null;
		this.transactions = null;
		this.operations = null;
        this.count = 0;
	}

    /**
     * Return the number of stored operations.
     */
    int size()
    {
        return this.count;
    }

	/**
	 * Is the given object referenced by this instance.
     * @param obj the object to compare.
     * @return true iff the objcts are equal.
	 */
	boolean isEntryEqual_(Object obj)
	{
        // A null obj never matches, so freed entries are never taken for a live object.
        return this.obj != null
               && this.obj.equals(obj);
	}

	/**
	 * Return the hash code for the object describing this scheduler entry.
	 */
	int getHash_()
	{
		// Needs a non-null obj; a freed entry throws NullPointerException here.
		return obj.hashCode();
	}

	/**
	 * Try to resolve a conflict between the requesting transaction and a currently
     * holding transaction.
     * The conflicting transaction is first asked to unlock its operation.
     * Otherwise a bid is placed, the holding transaction is waited for if a timeout
     * is specified, and with sufficient priority the holding transaction is told to abort.
     */
    private int resolveConflict(
		Strict2PLTransactionContext txn, ConcurrentOperation op, int txnPriority,
        boolean  enablePriorities, int lockTimeout, int prioritySignificance,
        Strict2PLTransactionContext ownerTxn, ConcurrentOperation ownerOp )
	    throws InterruptedException, CCSException
    {
        // The owner is asked to release first. On success its pair is removed and the caller
        // checks again without using up a try.
        if (ownerTxn.tryUnlock(obj, ownerOp)) {
            // We broke into the other transaction and revoked the lock.
            // We re-check our request in any case.
            removeElements_(ownerTxn, ownerOp);
            return CONFLICT_RESOLVED; // yes, we broke it
		} else {
            // Our place bid for the next free lock.
    		if (enablePriorities) {
            	placeBid_(txn, op, txnPriority);
            }
            // The wait releases only the owner's monitor; the caller's monitor on this entry stays
            // held.
            if (lockTimeout > 0) { // wait, because the lock could be free after the waiting
                synchronized (ownerTxn) {
        			if (ownerTxn.isActive()) {
        				ownerTxn.wait(lockTimeout);
                    }
				}
    		}
           	// Uses the stored priority, not the raised txnPriority. For example, with significance
           	// 10, priority 15 forces an owner at 5 or lower to abort.
           	if (enablePriorities
                && ownerTxn.isActive()
                && txn.getPriority() >= ownerTxn.getPriority() + prioritySignificance)
       		{
               	// We have enforced the revocation with our priority.
                // => activate action against the other one,
                ownerTxn.mustAbortLessPriority();
        	}
            return CONFLICT_UNRESOLVED;
		}
    }

	/**
	 * Return when the operation (and txn) is contained.
     * First test all operations and then the bidder for conflict.
     * If a conflict arises, try to resolve it.
     * If all locks are compatible, register the operation.
	 */
	int conflictingTransaction_(
		Strict2PLTransactionContext txn, ConcurrentOperation op,
        int txnPriority, boolean  enablePriorities, int lockTimeout, int prioritySignificance)
	    throws InterruptedException, CCSException
	{
		Strict2PLTransactionContext ownerTxn;
		ConcurrentOperation ownerOp;
		// Scans from count down, or from the last slot when full. For example, count 3 with length
		// 4 scans slots 3 to 0; empty slots are skipped.
		int idx = (count < transactions.length ? count : (transactions.length - 1));
		while (idx >= 0) {
			ownerTxn = transactions[idx];
			// Inactive owners never block, even while their pair is still stored.
			if (ownerTxn != null
				&& ownerTxn.isActive()
				&& ownerTxn.conflicts(txn)
				&& (op.isConflicting(ownerOp = operations[idx])))
			{
                return resolveConflict(txn, op, txnPriority,
                                enablePriorities, lockTimeout, prioritySignificance,
                                ownerTxn, ownerOp);
            }
			--idx;
		}

        // resolve with bidder
        if (bidderTxn != null) {
    		if (bidderTxn.isActive() == false) {
    			clearBid_(); // clean-up for faster access
    		} else if (highestBid > txnPriority
                && bidderTxn.conflicts(txn)
                && bidderOp.isConflicting(op))
        	{
                return resolveConflict(txn, op, txnPriority,
                                enablePriorities, lockTimeout, prioritySignificance,
                                bidderTxn, bidderOp);
            }
        }

		// register own lock
		addElements_(txn, op);

		return CONFLICT_NONE;
    }

	/**
	 * Add a scheduler entry to the array of transactions and operations.
	 * Expand array if no allocation space is available.
     * @param txn the transaction the operation belongs to.
     * @param op the operation representing the lock.
	 */
	void addElements_(Strict2PLTransactionContext txn, ConcurrentOperation op)
	{
        // if full try to eliminate terminated transactions
        if (count >= operations.length) {
            // Slots of inactive transactions are reclaimed before the arrays grow.
            compress_();
            // if still full, try to expand array size
            if (count >= operations.length) {
		        // increment the capacity and revert to basic array storage
    		    ConcurrentOperation[] tmpOperations = new ConcurrentOperation[operations.length * capacityIncrement];
        		Strict2PLTransactionContext[] tmpTransactions = new Strict2PLTransactionContext[operations.length * capacityIncrement];
                System.arraycopy(operations, 0, tmpOperations, 0, count);
                System.arraycopy(transactions, 0, tmpTransactions, 0, count);
                operations = tmpOperations;
                transactions = tmpTransactions;
            }
        }
       	operations[count] = op;
        transactions[count] = txn;
        ++count;

        // A bidder that receives its lock no longer needs its bid.
        if (bidderTxn == txn) {
            clearBid_();
        }
	}

	/**
	 * Remove the given scheduler entry from the array of transactions and operations.
     * @param txn the transaction the operation belongs to.
     * @param op the operation representing the lock.
	 */
	private void removeElements_(Strict2PLTransactionContext txn, ConcurrentOperation op)
	{
		for (int i=0; i < count; ++i) {
            if (transactions[i] == txn
				&& operations[i] == op)
            {
    			int last = count - 1;
				if (i < last) {
	   				// The last pair moves into the gap, so the order of pairs is not kept.
	   				operations[i] = operations[last];
      				transactions[i] = transactions[last];
                }
                operations[last] = null;
                transactions[last] = null;
                --count;
                // Only the first matching pair is removed.
                break;
			}
		}

        if (bidderTxn == txn) {
            clearBid_();
        }
	}

	/**
	 * Count the number of active transactions.
     * @return the number of active transactions
	 */
	private int countActiveElements_()
	{
		int liveCount = 0;
		// Scans the whole array, not just the first count slots.
		for (int i=0; i < transactions.length; ++i) {
            if (transactions[i] != null
				&& transactions[i].isActive())
            {
            	++liveCount;
            }
		}
		return liveCount;
	}

    /**
     * Compress array of transactions.
     * Inactive transactions will be removed.
     */
    void compress_()
    {
		int liveCount = countActiveElements_();
        // Nothing to remove when every stored transaction is still active.
        if (liveCount == count) {
	        return;
        }

		// Shrinks to half only when the live pairs fit into less than half and half stays at least
		// initialCapacity. For example, length 8 with 3 live becomes 4; length 2 never shrinks.
		boolean createNewArray = liveCount < operations.length / capacityIncrement
            && initialCapacity <= operations.length / capacityIncrement;

		if (createNewArray == false) {
            // Active pairs are compacted in place, keeping their order.
            int activeIdx = 0;
            for (int i=0; i < transactions.length; ++i) {
                if (transactions[i] != null
                    && transactions[i].isActive())
                {
                    if (activeIdx != i) {
            		    operations[activeIdx] = operations[i];
                        transactions[activeIdx] = transactions[i];
				    	operations[i] = null; // better GC support
            			transactions[i] = null;
                    }
                    activeIdx++;
				}
		    }
			// adjust count
			this.count = activeIdx;
		} else {
		    // allocate new arrays
    		int newLength = operations.length / capacityIncrement;
            ConcurrentOperation[] tmpOperations = new ConcurrentOperation[newLength];
    		Strict2PLTransactionContext[] tmpTransactions = new Strict2PLTransactionContext[newLength];

            // copy every active element to the new array
    		int activeIdx = 0;
            for (int i=0; i < transactions.length; ++i) {
                if (transactions[i] != null
                    && transactions[i].isActive())
                {
        		    tmpOperations[activeIdx] = operations[i];
                    tmpTransactions[activeIdx] = transactions[i];
                    activeIdx++;
        		}
		    }

            // replace the old arrays
            operations = tmpOperations;
            transactions = tmpTransactions;
			// adjust count
			this.count = activeIdx;
	    }
    }


	/**
	 * Log Schedule for debugging purposes.
     * @param out the output to send the scheduler protocol to.
	 */
	synchronized void printSchedule(PrintStream out)
	{
        int transactionCount = operations.length;
        out.println("---- object : "+obj);
        for (int i = 0; i < transactionCount; ++i) {
            if (operations[i] != null
				|| transactions[i] != null)
			{
                out.println("<operation num=" + Integer.toString(i));
				if (operations[i] != null) {
					out.println(" op=" + operations[i].toString());
                }
				if (transactions[i] != null) {
					out.println(" txn=" + transactions[i].toString());
                }
	            out.println("></operation>");
	        }
		}
	}

	/**
     * Create/init the scheduler entry.
     *
     * @param obj global identification of the object to lock. null for internal lock.
     * @return the new scheduler entry
	 */
	static SchedulerEntry createEntry(Object obj)
	{
		// Entries come from the pool; init_ resets all state, including the bid.
		SchedulerEntry entry = (SchedulerEntry)pool.create();
		entry.init_(obj);
		return entry;
	}

	/**
	 * Destroy/release the scheduler entry.
     * @param entry the entry to dispose and reuse for future allocations.
	 */
	static void disposeEntry_(SchedulerEntry entry)
	{
		entry.freeResources_();
		// The entry must not be used after this, since the pool may hand it out again.
		pool.reuse(entry);
	}

}
