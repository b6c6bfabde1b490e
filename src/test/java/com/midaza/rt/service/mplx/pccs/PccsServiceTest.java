/*
 * Runs one server for the whole class with the pccs service scopes set to "concurrency", and
 * speaks to it over binary connections. Command 0 submits a scheduler operation and reads back a
 * one-byte SchedulerResult. Command 3 maps scope names to ids, and command 2 is answered with an
 * error reply. Server scope state is shared across tests, while each test opens and closes its own
 * connections.
 */
package com.midaza.rt.service.mplx.pccs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.rt.concurrency.ConcurrentOperation;
import com.midaza.rt.concurrency.SchedulerResult;
import com.midaza.rt.io.BinaryInputStream;
import com.midaza.rt.io.BinaryOutputStream;
import com.midaza.rt.net.binary.Connection;
import com.midaza.rt.net.binary.Job;
import com.midaza.tools.ptjserver.ServerProcess;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pccs lock service (protocol 11) of the server program, spoken over ppjc. */
class PccsServiceTest {
    /**
     * Started once by start and closed once by stop, so every test talks to the same process.
     */
    static ServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerProcess();
        // The scopes entry makes "concurrency" a configured scope, which
        // getScopeIdGivesAnIdForEachName expects to have id 1.
        server.start("-conf", server.config("[services/pccs]", "scopes=concurrency").getPath());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static Connection connect() throws Exception {
        return Connection.connect(server.clientContext());
    }

    /**
     * The reply is taken as the next job pulled after the push, so requests on one connection must
     * not overlap.
     */
    static Job call(Connection c, Job job) throws Exception {
        c.push(job);
        return (Job) c.pull();
    }

    static byte submit(Connection c, int scope, int txn, ConcurrentOperation op, long oid) throws Exception {
        Job job = c.createJob(Protocol.PCCS_ID, 0);
        // Request layout: scope int, an int 0, transaction int, operation byte and object id long,
        // flushed before the job is pushed.
        job.getOutputStream().writeInt(scope).writeInt(0).writeInt(txn).writeByte(op.toByte()).writeLong(oid).flush();
        Job reply = call(c, job);
        assertTrue(reply.isResponse());
        // The reply starts with the result byte, which callers compare with SchedulerResult.toByte
        // values.
        return reply.getInputStream().readByte();
    }

    @Test
    void oneTransactionGetsItsResults() throws Exception {
        Connection c = connect();
        try {
            // BEGIN and COMMIT give EXECUTE, while READ and WRITE of object 100 give VERIFY.
            assertEquals(SchedulerResult.EXECUTE.toByte(), submit(c, 0, 1, ConcurrentOperation.BEGIN, 0));
            assertEquals(SchedulerResult.VERIFY.toByte(), submit(c, 0, 1, ConcurrentOperation.READ, 100));
            assertEquals(SchedulerResult.VERIFY.toByte(), submit(c, 0, 1, ConcurrentOperation.WRITE, 100));
            assertEquals(SchedulerResult.EXECUTE.toByte(), submit(c, 0, 1, ConcurrentOperation.COMMIT, 0));
        } finally {
            c.close();
        }
    }

    @Test
    void conflictingWriteIsRefusedAfterTheTimeOut() throws Exception {
        Connection first = connect(), second = connect();
        try {
            submit(first, 0, 7, ConcurrentOperation.BEGIN, 0);
            assertEquals(SchedulerResult.VERIFY.toByte(), submit(first, 0, 7, ConcurrentOperation.WRITE, 200));
            submit(second, 0, 8, ConcurrentOperation.BEGIN, 0);
            long start = System.currentTimeMillis();
            // Transaction 7 holds a write on object 200, so the write of transaction 8 is answered
            // REJECT, and only after at least 100 ms of waiting.
            assertEquals(SchedulerResult.REJECT.toByte(), submit(second, 0, 8, ConcurrentOperation.WRITE, 200));
            assertTrue(System.currentTimeMillis() - start >= 100);
            // after the first commits, the object is free again
            submit(first, 0, 7, ConcurrentOperation.COMMIT, 0);
            // Once transaction 7 has committed, the same write by transaction 8 gets VERIFY.
            assertEquals(SchedulerResult.VERIFY.toByte(), submit(second, 0, 8, ConcurrentOperation.WRITE, 200));
        } finally {
            first.close();
            second.close();
        }
    }

    static int[] scopeIds(Connection c, String... names) throws Exception {
        // Command 3 takes a count followed by that many strings, and the reply holds a count
        // followed by one id for each name, in order.
        Job job = c.createJob(Protocol.PCCS_ID, 3);
        BinaryOutputStream out = job.getOutputStream().writeInt(names.length);
        for (String name : names) {
            out.writeString(name);
        }
        out.flush();
        BinaryInputStream in = call(c, job).getInputStream();
        int[] ids = new int[in.readInt()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = in.readInt();
        }
        return ids;
    }

    @Test
    void getScopeIdGivesAnIdForEachName() throws Exception {
        Connection c = connect();
        try {
            int[] ids = scopeIds(c, "concurrency", "other", "concurrency");
            assertEquals(3, ids.length);
            // The configured scope gets 1, an unknown name gets an id above 1, and a repeated name
            // gets the same id again.
            assertEquals(1, ids[0]);
            assertTrue(ids[1] > 1);
            assertEquals(ids[0], ids[2]);
        } finally {
            c.close();
        }
    }

    @Test
    void newScopeDoesNotTakeTheIdOfALiveOne() throws Exception {
        Connection a = connect(), b = connect();
        Connection c = null;
        try {
            // Client a holds alpha and b holds beta with a live write on object 300. After a
            // closes, the new scope gamma must get an id other than beta's.
            scopeIds(a, "alpha");
            int beta = scopeIds(b, "beta")[0];
            submit(b, beta, 1, ConcurrentOperation.BEGIN, 0);
            assertEquals(SchedulerResult.VERIFY.toByte(), submit(b, beta, 1, ConcurrentOperation.WRITE, 300));
            a.close();
            Thread.sleep(500); // the server drops alpha once it sees the connection end
            c = connect();
            int gamma = scopeIds(c, "gamma")[0];
            assertNotEquals(beta, gamma);
            submit(c, gamma, 2, ConcurrentOperation.BEGIN, 0);
            // The write of the same object 300 in gamma gets VERIFY, so the write held in beta
            // does not block it.
            assertEquals(SchedulerResult.VERIFY.toByte(), submit(c, gamma, 2, ConcurrentOperation.WRITE, 300));
        } finally {
            b.close();
            if (c != null) {
                c.close();
            }
        }
    }

    @Test
    void everyScopeOfAClosedClientIsFreed() throws Exception {
        Connection a = connect();
        // Both names belong to client a, and delta's id is kept for comparison after the client
        // closes.
        int delta = scopeIds(a, "delta", "epsilon")[0];
        a.close();
        Thread.sleep(500); // the server drops both scopes once it sees the connection end
        Connection b = connect();
        try {
            // Once the client is gone, asking for delta again yields an id other than its old one.
            assertNotEquals(delta, scopeIds(b, "delta")[0]);
        } finally {
            b.close();
        }
    }

    @Test
    void refusedRequestGetsItsErrorReply() throws Exception {
        Connection c = connect();
        try {
            Job job = c.createJob(Protocol.PCCS_ID, 2);
            // Command 2 with four ints is refused: the reply has command ID -1 and a message
            // string.
            job.getOutputStream().writeInt(0).writeInt(0).writeInt(1).writeInt(0).flush();
            Job reply = call(c, job);
            assertTrue(reply.isResponse());
            assertEquals(-1, reply.getCommandID());
            assertTrue(reply.getInputStream().readString().contains("not yet implemented"));
        } finally {
            c.close();
        }
    }
}
