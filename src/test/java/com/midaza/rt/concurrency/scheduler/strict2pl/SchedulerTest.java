/*
 * Checks the strict two-phase locking scheduler without a server, built through
 * ConcurrencyControlService from a context that holds its time-out and retry count under
 * Factory.PATH. With a time-out of 0, a conflict is rejected at once. This lets the first test
 * trace shared reads, a conflicting write, release on commit and the results for an ended
 * transaction. With a time-out of 300, a conflicting write waits before it is rejected.
 */
package com.midaza.rt.concurrency.scheduler.strict2pl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.rt.concurrency.ConcurrencyControlService;
import com.midaza.rt.concurrency.ConcurrentOperation;
import com.midaza.rt.concurrency.SchedulerResult;
import com.midaza.rt.concurrency.TransactionContext;
import com.midaza.rt.util.context.Context;
import org.junit.jupiter.api.Test;

/** Conflicts and the time-out of the strict two-phase locking scheduler. */
class SchedulerTest {

    static com.midaza.rt.concurrency.Scheduler scheduler(String timeOut) throws Exception {
        Context ctx = Context.create();
        ctx.set(Factory.PATH, "timeOut", timeOut);
        // Both tests use a retry count of 1; only the time-out differs.
        ctx.set(Factory.PATH, "retry", "1");
        return new ConcurrencyControlService(ctx).makeScheduler(null);
    }

    @Test
    void readsShareWritesConflictUntilTheOwnerEnds() throws Exception {
        com.midaza.rt.concurrency.Scheduler s = scheduler("0");
        Long oid = 1L;
        TransactionContext a = s.createTransactionContext(null), b = s.createTransactionContext(null);
        assertEquals(SchedulerResult.VERIFY, s.submitOperation(a, oid, ConcurrentOperation.READ));
        assertEquals(SchedulerResult.VERIFY, s.submitOperation(b, oid, ConcurrentOperation.READ));
        // b's write conflicts with a's read lock on the same id and, with no wait, is rejected.
        assertEquals(SchedulerResult.REJECT, s.submitOperation(b, oid, ConcurrentOperation.WRITE));
        assertEquals(SchedulerResult.EXECUTE, s.submitOperation(a, null, ConcurrentOperation.COMMIT));
        // Once a commits, its read lock is gone and only b holds a read, so b's write is granted.
        assertEquals(SchedulerResult.VERIFY, s.submitOperation(b, oid, ConcurrentOperation.WRITE));
        // a transaction that has ended gets ABORT for further work, but may abort again
        assertEquals(SchedulerResult.ABORT, s.submitOperation(a, oid, ConcurrentOperation.READ));
        assertEquals(SchedulerResult.EXECUTE, s.submitOperation(a, null, ConcurrentOperation.ABORT));
        TransactionContext c = s.createTransactionContext(null);
        // c cannot read id 1 while b holds it for writing, but id 2 is free.
        assertEquals(SchedulerResult.REJECT, s.submitOperation(c, oid, ConcurrentOperation.READ));
        assertEquals(SchedulerResult.VERIFY, s.submitOperation(c, 2L, ConcurrentOperation.WRITE));
    }

    @Test
    void conflictWaitsForTheTimeOutThenIsRejected() throws Exception {
        com.midaza.rt.concurrency.Scheduler s = scheduler("300");
        TransactionContext a = s.createTransactionContext(null), b = s.createTransactionContext(null);
        assertEquals(SchedulerResult.VERIFY, s.submitOperation(a, 5L, ConcurrentOperation.WRITE));
        long start = System.currentTimeMillis();
        assertEquals(SchedulerResult.REJECT, s.submitOperation(b, 5L, ConcurrentOperation.WRITE));
        // The check uses 250 ms, a little under the 300 ms time-out.
        assertTrue(System.currentTimeMillis() - start >= 250);
    }
}
