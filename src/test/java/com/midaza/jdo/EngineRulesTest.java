package com.midaza.jdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.jdo.example.Person;
import com.midaza.rt.db.LocalPersistenceManager;

import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: the engine's error numbers as the adapter maps them, optimistic
 * conflicts, and the states an object goes through.
 */
class EngineRulesTest extends DatabaseTestBase {

	@Test
	void engineErrorsReachTheCallerAsTheirExceptions() {
		Object id = store(new Person("Ann", 31)).get(0);
		// -2037: OQL comparing a string with a number
		assertThrows(TypeMismatchException.class, () -> open().newQuery("org.odmg.OQL",
				"define extent p for com.midaza.jdo.example.Person; select x from p as x where x.name < 5").execute());
		// -2017: the object was deleted by another transaction before this one read it
		Person hollow = (Person) open().getObjectById(id, false);
		PersistenceManager deleter = open();
		deleter.deletePersistent(deleter.getObjectById(id, true));
		deleter.currentTransaction().commit();
		assertThrows(NoSuchObjectException.class, hollow::getName);
		// -2032: a factory opened read-only refuses changes
		PersistenceManagerFactory readOnly = factory(url);
		PersistenceManagerFactories.setReadOnly(readOnly, true);
		PersistenceManager pm = readOnly.getPersistenceManager();
		pm.currentTransaction().begin();
		assertThrows(NoAccessException.class, () -> pm.makePersistent(new Person("Bob", 45)));
		pm.currentTransaction().rollback();
		readOnly.close();
	}

	@Test
	void optimisticTransactionFailsWhenAnotherCommittedTheObjectFirst() {
		Object id = store(new Person("Ann", 31)).get(0);
		PersistenceManager optimistic = pmf.getPersistenceManager();
		optimistic.currentTransaction().setOptimistic(true);
		optimistic.currentTransaction().begin();
		Person mine = (Person) optimistic.getObjectById(id, true);
		mine.getName();
		PersistenceManager other = open();
		((Person) other.getObjectById(id, true)).setAge(40);
		other.currentTransaction().commit();
		mine.setAge(50);
		JDOOptimisticVerificationException e = assertThrows(JDOOptimisticVerificationException.class,
				optimistic.currentTransaction()::commit);
		assertSame(mine, ((JDOOptimisticVerificationException) e.getNestedExceptions()[0]).getFailedObject());
		optimistic.close();
		assertEquals(40, ((Person) open().getObjectById(id, true)).getAge());
	}

	@Test
	void checkpointWritesAndTheTransactionGoesOnTillItsRollback() {
		Object id = store(new Person("Ann", 31)).get(0);
		PersistenceManager pm = open();
		Person ann = (Person) pm.getObjectById(id, true);
		ann.setAge(32);
		Transactions.checkpoint(pm.currentTransaction());
		ann.setAge(33);
		pm.currentTransaction().rollback();
		assertEquals(32, ((Person) open().getObjectById(id, true)).getAge());
	}

	@Test
	void objectDeletedBeforeACheckpointIsTransientAfterIt() {
		Object id = store(new Person("Ann", 31)).get(0);
		PersistenceManager pm = open();
		Person ann = (Person) pm.getObjectById(id, true);
		pm.deletePersistent(ann);
		Transactions.checkpoint(pm.currentTransaction());
		assertFalse(JDOHelper.isPersistent(ann));
		ann.getName();
		pm.currentTransaction().commit();
		assertEquals(List.of(), persons(pmf));
	}

	@Test
	void transactionCountsItsInsertedChangedAndDeletedObjects() {
		List<Object> ids = store(new Person("Ann", 31), new Person("Bob", 45));
		PersistenceManager pm = open();
		((Person) pm.getObjectById(ids.get(0), true)).setAge(32);
		pm.deletePersistent(pm.getObjectById(ids.get(1), true));
		pm.makePersistent(new Person("Cid", 28));
		assertEquals(3, Transactions.getModifiedObjectsCount(pm.currentTransaction()));
		assertEquals(1, Transactions.getDeletedObjectsCount(pm.currentTransaction()));
	}

	@Test
	void aRefusedPrepareLeavesTheTransactionToCommit() {
		PersistenceManager pm = open();
		pm.makePersistent(new Person("Ann", 31));
		assertThrows(RuntimeException.class, () -> Transactions.prepare(pm.currentTransaction()));
		pm.currentTransaction().commit();
		assertEquals(List.of("Ann"), persons(pmf));
	}

	@Test
	void objectGoesFromTransientToPersistentNewToHollowToDirtyToDeleted() {
		PersistenceManager pm = open();
		Person ann = new Person("Ann", 31);
		assertFalse(JDOHelper.isPersistent(ann));
		pm.makePersistent(ann);
		assertTrue(JDOHelper.isPersistent(ann) && ann.jdoIsNew());
		commitAndBegin(pm);
		assertFalse(ann.jdoIsNew() || ann.jdoIsDirty());
		ann.setAge(32);
		assertTrue(ann.jdoIsDirty());
		pm.deletePersistent(ann);
		assertTrue(JDOHelper.isDeleted(ann));
		commitAndBegin(pm);
		assertFalse(JDOHelper.isPersistent(ann));
	}

	@Test
	void metadataOfAClassThatCannotBeLoadedIsNotKept() {
		LocalPersistenceManager pm = PersistenceManagers.cast(open());
		for (int i = 0; i < 2; i++) {
			assertThrows(RuntimeException.class, () -> pm.getClassMetaData("com.midaza.jdo.example.Missing"));
		}
	}
}
