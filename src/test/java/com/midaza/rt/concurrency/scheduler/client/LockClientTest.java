/*
 * Runs the lock client of the concurrency control service against a server process started once
 * for the class, with a pccs service whose scopes include concurrency. Each test builds a
 * scheduler, either the plain client or the sieve, from the server's client context with the
 * client time-out set. It drives one transaction through begin, a read, a batch of work and
 * commit, checking the SchedulerResult of each step. Other tests check that an error reply arrives
 * as a CCSException, and that closing a sieve reports a commit that cannot reach a stopped server.
 * Each scheduler is closed in finally, so a failed assertion still releases it.
 */
package com.midaza.rt.concurrency.scheduler.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.rt.concurrency.CCSException;
import com.midaza.rt.concurrency.ConcurrencyControlService;
import com.midaza.rt.concurrency.ConcurrentOperation;
import com.midaza.rt.concurrency.Scheduler;
import com.midaza.rt.concurrency.SchedulerResult;
import com.midaza.rt.concurrency.TransactionContext;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.scope.ScopeFactory;
import com.midaza.tools.ptjserver.ServerProcess;
import java.time.Duration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The runtime's lock client against the server program: PCCSClient alone and under the sieve. */
class LockClientTest {
    /**
     * Shared by every test; started before the first and closed after the last.
     */
    static ServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerProcess();
        server.start("-conf", server.config("[services/pccs]", "scopes=concurrency").getPath());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static Scheduler scheduler(String name) throws Exception {
        Context ctx = server.clientContext();
        // The client time-out of 10000 is set under concurrency/client before the service is made,
        // so every scheduler from this helper uses it; name picks the scheduler kind.
        ctx.set(new String[] {"concurrency", "client"}, "timeOut", "10000");
        return new ConcurrencyControlService(ctx).makeScheduler(ScopeFactory.get().createScope("default"), name);
    }

    @Test
    void clientGetsTheResultsOfOperationsAndWork() throws Exception {
        Scheduler s = scheduler("client");
        try {
            TransactionContext txn = s.createTransactionContext(null);
            assertEquals(SchedulerResult.EXECUTE, s.submitOperation(txn, null, ConcurrentOperation.BEGIN));
            // The read and the work come back VERIFY, while begin and commit come back EXECUTE.
            assertEquals(SchedulerResult.VERIFY, s.submitOperation(txn, Long.valueOf(300), ConcurrentOperation.READ));
            assertEquals(SchedulerResult.VERIFY, s.submitWork(txn, new Object[] {Long.valueOf(301), Long.valueOf(302)},
                new ConcurrentOperation[] {ConcurrentOperation.WRITE, ConcurrentOperation.READ}));
            assertEquals(SchedulerResult.EXECUTE, s.submitOperation(txn, null, ConcurrentOperation.COMMIT));
        } finally {
            s.close();
        }
    }

    @Test
    void errorReplyReachesTheClient() throws Exception {
        Scheduler s = scheduler("client");
        try {
            TransactionContext txn = s.createTransactionContext(null);
            s.submitOperation(txn, null, ConcurrentOperation.BEGIN);
            // submitTransaction is answered with an error; the five-second limit makes a reply
            // that never comes fail the test instead of hanging it.
            CCSException e = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(CCSException.class,
                () -> s.submitTransaction(txn, new Object[] {Long.valueOf(310)}, new ConcurrentOperation[] {ConcurrentOperation.READ})));
            // The message is also the failure text, so a different error shows what arrived.
            assertTrue(e.getMessage().contains("not yet implemented"), e.getMessage());
        } finally {
            s.close();
        }
    }

    @Test
    void sieveWithRemoteClientSchedulerGetsTheResults() throws Exception {
        Scheduler s = scheduler("sieve");
        try {
            TransactionContext txn = s.createTransactionContext(null);
            assertEquals(SchedulerResult.EXECUTE, s.submitOperation(txn, null, ConcurrentOperation.BEGIN));
            // Same sequence and results as with the plain client, on ids 400 to 402.
            assertEquals(SchedulerResult.VERIFY, s.submitOperation(txn, Long.valueOf(400), ConcurrentOperation.READ));
            assertEquals(SchedulerResult.VERIFY, s.submitWork(txn, new Object[] {Long.valueOf(401), Long.valueOf(402)},
                new ConcurrentOperation[] {ConcurrentOperation.WRITE, ConcurrentOperation.READ}));
            assertEquals(SchedulerResult.EXECUTE, s.submitOperation(txn, null, ConcurrentOperation.COMMIT));
        } finally {
            s.close();
        }
    }

    @Test
    void sieveCloseReportsAFinalCommitThatFails() throws Exception {
        // A server of its own, so stopping it leaves the shared server running for the other
        // tests.
        try (ServerProcess gone = new ServerProcess()) {
            gone.start("-conf", gone.config("[services/pccs]", "scopes=concurrency").getPath());
            Context ctx = gone.clientContext();
            // The time-out of 2000 is below the ten-second limit put on close further down.
            ctx.set(new String[] {"concurrency", "client"}, "timeOut", "2000");
            Scheduler s = new ConcurrencyControlService(ctx).makeScheduler(ScopeFactory.get().createScope("default"), "sieve");
            TransactionContext txn = s.createTransactionContext(null);
            s.submitOperation(txn, null, ConcurrentOperation.BEGIN);
            s.submitOperation(txn, Long.valueOf(410), ConcurrentOperation.WRITE);
            s.submitOperation(txn, null, ConcurrentOperation.COMMIT);
            // The server stops after COMMIT was submitted and before the sieve is closed, so close
            // has to report the failing commit as a CCSException.
            gone.close();
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(CCSException.class, s::close));
        }
    }
}
