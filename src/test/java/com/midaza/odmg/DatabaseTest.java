/*
 * Checks the ODMG database lifecycle and naming against the database db that the base class opens
 * at url. A bound name survives a close and reopen once its transaction has committed. Opening a
 * missing or already open database fails, names must be unique, and naming needs a begun
 * transaction of the calling thread.
 */
package com.midaza.odmg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.midaza.odmg.example.Shelf;

import org.junit.jupiter.api.Test;
import org.odmg.DatabaseNotFoundException;
import org.odmg.DatabaseOpenException;
import org.odmg.ObjectNameNotFoundException;
import org.odmg.ObjectNameNotUniqueException;
import org.odmg.TransactionNotInProgressException;

/**
 * Database: create, open and close, named objects, and the errors of each.
 */
class DatabaseTest extends OdmgTestBase {

	@Test
	void namedObjectIsBoundAndLookedUpAfterReopening() throws Exception {
		Transaction t = begin();
		db.bind(new Shelf("Ann", 31), "ann");
		t.commit();
		db.close();

		// After reopening, a new transaction is begun before lookup, because naming needs one.
		db.open(url, Database.OPEN_READ_WRITE);
		begin();
		assertEquals("Ann", ((Shelf) db.lookup("ann")).getName());
	}

	@Test
	void openingADatabaseThatDoesNotExistFails() {
		Database missing = new Database();
		// The failed open must leave the new Database not open.
		assertThrows(DatabaseNotFoundException.class, () -> missing.open(url + ".missing", Database.OPEN_READ_WRITE));
		assertFalse(missing.isOpen());
	}

	@Test
	void anOpenDatabaseIsNotOpenedOrCreatedAgain() {
		// url is already open through db, so both a second open and a create of the same url are
		// refused.
		assertThrows(DatabaseOpenException.class, () -> new Database().open(url, Database.OPEN_READ_ONLY));
		assertThrows(DatabaseOpenException.class, () -> Database.create(url, null));
	}

	@Test
	void namesAreUniqueAndAnUnboundNameIsNotFound() throws Exception {
		begin();
		db.bind(new Shelf("Ann", 31), "ann");
		assertThrows(ObjectNameNotUniqueException.class, () -> db.bind(new Shelf("Bob", 45), "ann"));
		db.unbind("ann");
		assertThrows(ObjectNameNotFoundException.class, () -> db.lookup("ann"));
		assertThrows(ObjectNameNotFoundException.class, () -> db.unbind("ann"));
	}

	@Test
	void namingNeedsAnOpenTransactionOfTheThread() {
		assertThrows(TransactionNotInProgressException.class, () -> db.lookup("ann"));
		// A transaction that is constructed but never begun still does not count as in progress.
		new Transaction(db);
		assertThrows(TransactionNotInProgressException.class, () -> db.bind(new Shelf("Ann", 31), "ann"));
	}

	@Test
	void closeAbortsTheRunningTransactions() throws Exception {
		Transaction t = begin();
		// Nothing is committed before close, so the binding made here is not found after
		// reopening.
		t.begin();
		db.bind(new Shelf("Ann", 31), "ann");
		db.close();
		assertFalse(t.isOpen());

		db.open(url, Database.OPEN_READ_WRITE);
		begin();
		assertThrows(ObjectNameNotFoundException.class, () -> db.lookup("ann"));
	}
}
