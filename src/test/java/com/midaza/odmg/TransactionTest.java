/*
 * Checks the lifecycle of a Transaction on one database. Abort undoes changes, commit and
 * checkpoint make changes visible to another thread, and begin inside an open transaction adds a
 * level that ends on its own. A write lock blocks other transactions until commit. It also checks
 * how each thread's current transaction is tracked through leave, join and replacement. Visibility
 * is checked with lookupElsewhere, which runs the lookup in a new thread's transaction and returns
 * either the name or the exception thrown.
 */
package com.midaza.odmg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.odmg.example.Shelf;

import org.junit.jupiter.api.Test;
import org.odmg.ObjectNameNotFoundException;

/**
 * Transactions: commit, abort, checkpoint, nesting, locks and the transaction of each thread.
 */
class TransactionTest extends OdmgTestBase {

	/** Looks the name up in a new transaction of another thread. */
	private Object lookupElsewhere(String name) throws Exception {
		return inOtherThread(() -> {
			Transaction t = begin();
			try {
				return ((Shelf) db.lookup(name)).getName();
			} finally {
				// Aborting in finally ends the helper's transaction even when lookup throws.
				t.abort();
			}
		});
	}

	@Test
	void abortUndoesAndCommitKeepsTheChanges() throws Exception {
		Transaction t = begin();
		db.bind(new Shelf("Ann", 31), "ann");
		t.abort();
		t.begin();
		assertThrows(ObjectNameNotFoundException.class, () -> db.lookup("ann"));
		db.bind(new Shelf("Bob", 45), "bob");
		t.commit();
		assertFalse(t.isOpen());
		assertEquals("Bob", lookupElsewhere("bob"));
	}

	@Test
	void checkpointWritesTheChangesAndKeepsTheTransactionOpen() throws Exception {
		Transaction t = begin();
		db.bind(new Shelf("Ann", 31), "ann");
		// checkpoint writes the binding but keeps the transaction open, so the later abort does
		// not undo ann.
		t.checkpoint();
		assertTrue(t.isOpen());
		assertEquals("Ann", ((Shelf) db.lookup("ann")).getName());
		t.abort();
		assertEquals("Ann", lookupElsewhere("ann"));
	}

	@Test
	void nestedTransactionsEndLevelByLevel() throws Exception {
		Transaction t = begin();
		db.bind(new Shelf("Ann", 31), "ann");
		t.begin();
		assertEquals(2, t.getLevel());
		db.bind(new Shelf("Bob", 45), "bob");
		// Aborting the inner level drops only bob; ann, bound at level 1, stays.
		t.abort();
		assertEquals(1, t.getLevel());
		assertThrows(ObjectNameNotFoundException.class, () -> db.lookup("bob"));
		t.begin();
		db.bind(new Shelf("Cid", 28), "cid");
		t.commit();
		// Two commits are needed: the first ends level 2, and the second ends level 1 and writes
		// ann and cid.
		t.commit();
		assertEquals(0, t.getLevel());
		assertEquals("Ann", lookupElsewhere("ann"));
		assertEquals("Cid", lookupElsewhere("cid"));
		assertTrue(lookupElsewhere("bob") instanceof ObjectNameNotFoundException);
	}

	@Test
	void aNameUnboundOnTheOuterLevelAndBoundAgainInsideIsFoundAndUnbound() throws Exception {
		Transaction t = begin();
		db.bind(new Shelf("Ann", 31), "ann");
		t.commit();
		t.begin();
		db.unbind("ann");
		t.begin();
		db.bind(new Shelf("Bob", 45), "ann");
		assertEquals("Bob", ((Shelf) db.lookup("ann")).getName());
		// The inner unbind removes the name bound at this level, on top of the outer unbind of the
		// first ann; after both commits the name stays unbound.
		db.unbind("ann");
		assertThrows(ObjectNameNotFoundException.class, () -> db.lookup("ann"));
		t.commit();
		t.commit();
		assertTrue(lookupElsewhere("ann") instanceof ObjectNameNotFoundException);
	}

	@Test
	void aWriteLockKeepsOtherTransactionsFromLocking() throws Exception {
		Transaction t = begin();
		db.bind(new Shelf("Ann", 31), "ann");
		t.commit();
		t.begin();
		t.lock(db.lookup("ann"), Transaction.WRITE);
		assertEquals(Boolean.FALSE, inOtherThread(() -> {
			Transaction other = begin();
			// tryLock returns a Boolean instead of waiting: FALSE here while t holds its write
			// lock, TRUE after t commits.
			return other.tryLock(db.lookup("ann"), Transaction.WRITE);
		}));
		t.commit();
		assertEquals(Boolean.TRUE, inOtherThread(() -> {
			Transaction other = begin();
			return other.tryLock(db.lookup("ann"), Transaction.WRITE);
		}));
	}

	@Test
	void eachThreadHasItsOwnCurrentTransaction() throws Exception {
		Transaction t = new Transaction(db);
		assertSame(t, Transaction.current());
		// A thread that has created no transaction has no current one.
		assertNull(inOtherThread(Transaction::current));
		assertEquals(Boolean.TRUE, inOtherThread(() -> {
			Transaction other = new Transaction(db);
			return other == Transaction.current() && other != t;
		}));
		assertSame(t, Transaction.current());
	}

	@Test
	void aThreadThatLeavesNoLongerHasTheTransaction() throws Exception {
		Transaction t = begin();
		t.leave();
		assertNull(Transaction.current());
		assertTrue(java.util.Arrays.asList(db.getTransactions()).contains(t));
		inOtherThread(() -> {
			t.join();
			return null;
		});
		// The test's thread left before the other thread joined, so t lists one thread.
		assertEquals(1, t.getThreads().length);
	}

	@Test
	void aNewTransactionTakesThePlaceOfTheThreadsEndedOne() {
		Transaction first = begin();
		first.commit();
		Transaction second = begin();
		assertSame(second, Transaction.current());
		Transaction third = new Transaction(db);
		third.begin();
		// With two open transactions on this thread, current throws NoUniqueTransactionException;
		// the committed first one is no longer counted.
		assertThrows(NoUniqueTransactionException.class, Transaction::current);
	}
}
