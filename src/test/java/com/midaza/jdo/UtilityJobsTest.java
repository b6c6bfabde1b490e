/*
 * Exercises event listeners, object locks, object id conversions and the net walker on persons
 * stored through the base class helpers. The listener test records calls in one list, so its
 * assertion also checks the order of database, transaction and object events. The other tests
 * store one person or a small graph, then fetch it by id in fresh persistence managers and check
 * the results there.
 */
package com.midaza.jdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.jdo.event.DatabaseEvent;
import com.midaza.jdo.event.DatabaseListener;
import com.midaza.jdo.event.PersistenceManagerEvent;
import com.midaza.jdo.event.PersistentObjectEvent;
import com.midaza.jdo.event.PersistentObjectListener;
import com.midaza.jdo.event.TransactionEvent;
import com.midaza.jdo.event.TransactionListener;
import com.midaza.jdo.example.Person;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jdo.PersistenceManager;

import org.junit.jupiter.api.Test;

/**
 * Events, locks, object ids and the net walker on stored objects.
 */
class UtilityJobsTest extends DatabaseTestBase {

	@Test
	void databaseTransactionAndObjectListenersAreCalled() {
		List<String> events = new ArrayList<>();
		// Only postOpen and postClose record anything; the other callbacks are empty, so the list
		// holds just the events the assertion names.
		Events.addDatabaseListener(pmf, new DatabaseListener() {
			public void preOpen(DatabaseEvent e) {
			}

			public void postOpen(DatabaseEvent e) {
				events.add("opened");
			}

			public void preClose(DatabaseEvent e) {
			}

			public void postClose(DatabaseEvent e) {
				events.add("closed");
			}

			public void preCreate(PersistenceManagerEvent e) {
			}

			public void postCreate(PersistenceManagerEvent e) {
			}

			public void preDestroy(PersistenceManagerEvent e) {
			}

			public void postDestroy(PersistenceManagerEvent e) {
			}
		});
		// The expected list starts with opened, which comes from opening a manager here, so the
		// database listener has to be registered before this line.
		PersistenceManager pm = pmf.getPersistenceManager();
		Events.addTransactionListener(pm, new TransactionListener() {
			public void begin(TransactionEvent e) {
			}

			public void begun(TransactionEvent e) {
				events.add("begun");
			}

			public void verify(TransactionEvent e) {
			}

			public void committed(TransactionEvent e) {
				events.add("committed");
			}

			public void commitFailed(TransactionEvent e) {
			}

			public void checkpointed(TransactionEvent e) {
			}

			public void checkpointFailed(TransactionEvent e) {
			}

			public void rolledBack(TransactionEvent e) {
			}

			public void rollback(TransactionEvent e) {
			}
		});
		// Only postWrite records, once for the one person; it is expected between begun and
		// committed.
		Events.addPersistentObjectListener(pm, new PersistentObjectListener() {
			public void activated(PersistentObjectEvent e) {
			}

			public void deactivated(PersistentObjectEvent e) {
			}

			public void preRead(PersistentObjectEvent e) {
			}

			public void postRead(PersistentObjectEvent e) {
			}

			public void preModify(PersistentObjectEvent e) {
			}

			public void preWrite(PersistentObjectEvent e) {
			}

			public void postWrite(PersistentObjectEvent e) {
				events.add("written");
			}

			public void preDelete(PersistentObjectEvent e) {
			}

			public void postDelete(PersistentObjectEvent e) {
			}
		});
		pm.currentTransaction().begin();
		pm.makePersistent(new Person("Ann", 31));
		pm.currentTransaction().commit();
		pm.close();
		// closed is expected last, after committed, so it comes from the closes that follow the
		// commit.
		pmf.close();
		assertEquals(List.of("opened", "begun", "written", "committed", "closed"), events);
	}

	@Test
	void lockHeldByOneTransactionIsRefusedToAnotherUntilCommit() {
		Object id = store(new Person("Ann", 31)).get(0);
		PersistenceManager first = open();
		PersistenceManager second = open();
		// A read lock held by the first manager is enough to refuse a write lock to the second.
		// tryLock reports that refusal as false, and after the first commits the same request
		// returns true.
		Locks.lock(first, first.getObjectById(id, true), Locks.READ);
		Object ann = second.getObjectById(id, true);
		assertFalse(Locks.tryLock(second, ann, Locks.WRITE));
		first.currentTransaction().commit();
		assertTrue(Locks.tryLock(second, ann, Locks.WRITE));
	}

	@Test
	void objectIdsGoToStringsAndNumbersAndBack() {
		Object id = store(new Person("Ann", 31)).get(0);
		PersistenceManager pm = open();
		Object ann = pm.getObjectById(id, true);
		// The id is converted to a string and to a long and back through makeObjectId. Each route
		// must lead to the very same instance, which assertSame checks by identity. A person that
		// was never stored has no long id and gives -1.
		assertTrue(ObjectIds.isObjectId(id));
		assertEquals(ObjectIds.toLong(id), ObjectIds.getLongId((javax.jdo.spi.PersistenceCapable) ann));
		assertSame(ann, pm.getObjectById(ObjectIds.makeObjectId(ObjectIds.toString(id)), true));
		assertSame(ann, pm.getObjectById(ObjectIds.makeObjectId(ObjectIds.toLong(id)), true));
		assertEquals(-1, ObjectIds.getLongId(new Person("Transient", 1)));
	}

	@Test
	void netWalkerCollectsWhatIsReachable() {
		Person x = new Person("X", 1);
		x.setFriend(new Person("Y", 2));
		Object id = store(x).get(0);
		PersistenceManager pm = open();
		Object root = pm.getObjectById(id, true);
		// By default the walker returns only the root, X; after setDeep(true) it also follows the
		// friend reference to Y. The names are compared as sets because the order of the walk is
		// not asserted.
		NetWalker walker = new NetWalker();
		assertEquals(Set.of("X"), new HashSet<>(names(walker.compute(pm.currentTransaction(), root))));
		walker.setDeep(true);
		assertEquals(Set.of("X", "Y"), new HashSet<>(names(walker.compute(pm.currentTransaction(), root))));
	}
}
