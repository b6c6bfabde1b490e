/*
 * Tests DatabaseHolder on the database HolderTestBase opens for each test. It checks the open
 * count per database, storing and retrieving by object id, deletion, the read-only transaction
 * shared between threads, one open transaction per thread and database, and closing a database the
 * holder did not open. The shared transaction counts its begins, so it stays open until it is
 * aborted as often as it was begun.
 */
package com.id.shared.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.id.shared.app.persist.ProgramVersion;
import com.midaza.odmg.Database;
import com.midaza.odmg.NoSuchObjectException;
import com.midaza.odmg.ObjectId;
import com.midaza.odmg.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.odmg.LockNotGrantedException;

class DatabaseHolderTest extends HolderTestBase {

	@Test
	void opensTheNamedDatabaseStoresRetrievesDeletesAndClosesWithItsLastUser() {
		// Opening the same name again returns the same Database and raises its count to 2.
		assertSame(db, holder.openIdent("TestDB"));
		assertEquals(2, holder.getOpenCount(db));
		Transaction t = begin();
		ProgramVersion version = new ProgramVersion("diacos", 4, 2, 0, 7);
		db.makePersistent(version);
		t.commit();
		ObjectId oid = holder.getObjectId(version);

		// The first close only lowers the count, so the database stays open.
		holder.close(db);
		assertTrue(db.isOpen());
		t = begin();
		ProgramVersion read = (ProgramVersion) holder.retrieve(oid, db);
		assertEquals("4.2.0.7", read.getVersionAsString());
		assertTrue(holder.isAlive(oid));
		holder.delete(read);
		// isDeleted is already true before the commit.
		assertTrue(holder.isDeleted(read));
		t.commit();
		// This close is the last one, so the database closes and its count drops to 0.
		holder.close(db);
		assertFalse(db.isOpen());
		assertEquals(0, holder.getOpenCount(db));

		db = holder.openIdent("TestDB");
		begin();
		// After reopening, the deleted object's id no longer resolves.
		assertThrows(NoSuchObjectException.class, () -> holder.retrieve(oid, db));
	}

	@Test
	void theSharedReadOnlyTransactionCountsItsThreadsAndEndsWithTheLastOne() throws Exception {
		Transaction t = begin();
		ProgramVersion version = new ProgramVersion("diacos");
		db.makePersistent(version);
		t.commit();
		ObjectId oid = holder.getObjectId(version);

		org.odmg.Transaction shared = holder.getThreadSharedReadOnlyTransaction(db);
		// The holder returns one shared read-only transaction per database.
		assertSame(shared, holder.getThreadSharedReadOnlyTransaction(db));
		shared.begin();
		// Begun twice, so it takes two aborts to end, as checked below.
		shared.begin();
		assertSame(shared, DatabaseHolder.currentReadOnlyTransaction(db));
		List<Object> seen = new ArrayList<>();
		// The other thread joins, reads inside the shared transaction and leaves; afterwards
		// isOpen is false in that thread while the transaction is still open in this one.
		Thread other = new Thread(() -> {
			shared.join();
			seen.add(((ProgramVersion) holder.retrieve(oid, db)).getProgramName());
			shared.leave();
			seen.add(shared.isOpen());
		});
		other.start();
		other.join();
		assertEquals(List.of("diacos", false), seen);
		assertThrows(UnsupportedOperationException.class, shared::commit);
		// The read-only transaction refuses both commit and a write lock.
		assertThrows(LockNotGrantedException.class, () -> shared.lock(version, org.odmg.Transaction.WRITE));

		// Each abort undoes one begin.
		shared.abort();
		assertTrue(shared.isOpen());
		shared.abort();
		assertFalse(shared.isOpen());
		// Once it has ended, the thread's ordinary transaction is not open either.
		assertFalse(DatabaseHolder.currentTransaction(db).isOpen());
	}

	@Test
	void aThreadOtherThanTheCreatorCanBeginTheSharedReadOnlyTransactionAndReadInIt() throws Exception {
		Transaction t = begin();
		ProgramVersion version = new ProgramVersion("diacos");
		db.makePersistent(version);
		t.commit();
		ObjectId oid = holder.getObjectId(version);

		org.odmg.Transaction shared = holder.getThreadSharedReadOnlyTransaction(db);
		List<Object> seen = new ArrayList<>();
		// Here the worker, not the creating thread, begins and aborts the transaction; an
		// exception from retrieve is recorded so the assertion shows it instead of the thread
		// failing unnoticed.
		Thread worker = new Thread(() -> {
			shared.begin();
			try {
				seen.add(((ProgramVersion) holder.retrieve(oid, db)).getProgramName());
			} catch (RuntimeException e) {
				seen.add(e);
			}
			shared.abort();
			seen.add(shared.isOpen());
		});
		worker.start();
		worker.join();
		assertEquals(List.of("diacos", false), seen);
	}

	@Test
	void aThreadHasOneOpenTransactionPerDatabase() {
		Transaction t = begin();
		assertSame(t, holder.getTransaction(db));
		// While a transaction is open, getNewTransaction returns null and isEmbedded is true.
		assertNull(holder.getNewTransaction(db, null));
		assertTrue(DatabaseHolder.isEmbedded(db));
		t.commit();
		assertFalse(DatabaseHolder.isEmbedded(db));
		// After the commit, getNewTransaction gives back the same transaction object.
		assertSame(t, holder.getNewTransaction(db, null));
	}

	@Test
	void aNameWithoutADatabaseOpensNothingAndADatabaseOpenedElsewhereIsClosedAtOnce() throws Exception {
		// The property file defines no NoSuchDB, so nothing is opened.
		assertNull(holder.openIdent("NoSuchDB"));
		// The .other database is created fresh and opened directly, not through the holder, and
		// close still has to close it.
		new java.io.File(file.getPath() + ".other").delete();
		Properties props = new Properties();
		props.put("schema", "test");
		Database.create(url + ".other", props);
		Database other = new Database();
		other.open(url + ".other", Database.OPEN_READ_WRITE);
		holder.close(other);
		assertFalse(other.isOpen());
	}
}
