/*
 * Turns batch requests into single submitOperation calls that subclasses implement. submitWork
 * submits each oid/operation pair in order and stops at the first result other than EXECUTE.
 * submitTransaction then sends COMMIT with a null oid if that result was EXECUTE, and ABORT
 * otherwise.
 */
package com.midaza.rt.concurrency.scheduler;

import com.midaza.rt.concurrency.CCSException;
import com.midaza.rt.concurrency.ConcurrentOperation;
import com.midaza.rt.concurrency.Scheduler;
import com.midaza.rt.concurrency.SchedulerResult;
import com.midaza.rt.concurrency.TransactionContext;

/**
 * 
 * Generic scheduler. Just forwards submitWork and submitTransaction to submitOperation.
 * Usually this scheduler is extended.
 * 
 *
 */
public abstract class GenericScheduler implements Scheduler {
	public TransactionContext createTransactionContext(TransactionContext parent) {
		return new GenericTransactionContext(parent);
	}

	public SchedulerResult submitWork(TransactionContext tc, Object[] oids, ConcurrentOperation[] ops) throws InterruptedException, CCSException {
		SchedulerResult res = SchedulerResult.EXECUTE;
		// The loop is bounded by oids.length, so ops must be at least as long. An empty batch
		// returns EXECUTE, which submitTransaction then commits.
		for (int i = 0, n = oids.length; i < n && res == SchedulerResult.EXECUTE; i++) {
			ConcurrentOperation op = ops[i];
			// Throws before this pair is submitted, but earlier pairs in the batch have already
			// been submitted.
			if (op.isTerminating()) {
				throw new RuntimeException("invalid argument (terminating operation)");
			}
			res = submitOperation(tc, oids[i], op);
		}
		return res;
	}

	public SchedulerResult submitTransaction(TransactionContext tc, Object[] oids, ConcurrentOperation[] ops) throws InterruptedException, CCSException {
		SchedulerResult res = submitWork(tc, oids, ops);
		if (res == SchedulerResult.EXECUTE) {
			submitOperation(tc, null, ConcurrentOperation.COMMIT);
		} else {
			submitOperation(tc, null, ConcurrentOperation.ABORT);
		}
		return res;
	}
	
	public void close() {}

	public boolean useRevocation() {
		return false;
	}

	public void useRevocation(boolean val) {
	}
}
