/*
 * Checks the ODMG listeners of database, transaction and persistent object events, and the ODMG
 * monitor and replication wrappers. Every listener appends to calls, so each assertion checks both
 * which callbacks fired and in what order. Callbacks that record a boolean also check that the
 * event carries the expected database or transaction. The database listener is registered without
 * a database, transaction listeners per database, and object listeners per transaction.
 */
package com.midaza.odmg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.odmg.example.Shelf;
import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.odmg.admin.ClientInfo;
import com.midaza.odmg.admin.DatabaseMonitor;
import com.midaza.odmg.cluster.PrimaryDatabaseAdmin;
import com.midaza.odmg.cluster.ReplicaDatabaseInfo;
import com.midaza.odmg.cluster.Reconnect;
import com.midaza.odmg.event.DatabaseEvent;
import com.midaza.odmg.event.DatabaseListener;
import com.midaza.odmg.event.PersistentObjectEvent;
import com.midaza.odmg.event.PersistentObjectListener;
import com.midaza.odmg.event.TransactionEvent;
import com.midaza.odmg.event.TransactionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import org.junit.jupiter.api.Test;

/**
 * ODMG listeners of database, transaction and persistent object events, and the cluster wrapper
 * over the JDO one.
 */
class EventsTest extends OdmgTestBase {

	/**
	 * An instance field, and JUnit Jupiter creates a new test instance per test method by default,
	 * so the list starts empty in every test.
	 */
	private final List<String> calls = new ArrayList<>();

	@Test
	void databaseListenersAreToldOfCloseAndOpen() throws Exception {
		DatabaseListener l = new DatabaseListener() {
			public void preOpen(DatabaseEvent e) { calls.add("preOpen " + e.getURL()); }
			public void postOpen(DatabaseEvent e) { calls.add("postOpen " + (e.getDatabase() == db)); }
			public void preClose(DatabaseEvent e) { calls.add("preClose"); }
			public void postClose(DatabaseEvent e) { calls.add("postClose"); }
		};
		// The database event support takes no database argument, so the listener is removed in
		// finally to keep it out of later tests' opens and closes.
		EventServices.getDatabaseEventSupport().addDatabaseListener(l);
		try {
			db.close();
			db.open(url, Database.OPEN_READ_WRITE);
		} finally {
			EventServices.getDatabaseEventSupport().removeDatabaseListener(l);
		}
		// db is open on entry, so the close events come first; the open event carries url, and the
		// post-open event carries the same db object.
		assertEquals(List.of("preClose", "postClose", "preOpen " + url, "postOpen true"), calls);
	}

	@Test
	void transactionListenersAreToldOfEachStep() {
		// Created before the listener so the anonymous class can capture it and compare each
		// event's transaction with it.
		Transaction t = new Transaction(db);
		EventServices.getTransactionEventSupport(db).addTransactionListener(new TransactionListener() {
			private void add(String step, TransactionEvent e) { calls.add(step + (e.getTransaction() == t)); }
			public void begin(TransactionEvent e) { add("begin ", e); }
			public void begun(TransactionEvent e) { add("begun ", e); }
			public void verify(TransactionEvent e) { add("verify ", e); }
			public void committed(TransactionEvent e) { add("committed ", e); }
			public void commitFailed(TransactionEvent e) { add("commitFailed ", e); }
			public void checkpointed(TransactionEvent e) { add("checkpointed ", e); }
			public void checkpointFailed(TransactionEvent e) { add("checkpointFailed ", e); }
			public void rolledBack(TransactionEvent e) { add("rolledBack ", e); }
			public void rollback(TransactionEvent e) { add("rollback ", e); }
		});
		t.begin();
		t.commit();
		t.begin();
		t.abort();
		// A commit reports begin, begun, verify and committed; an abort reports begin and begun,
		// then rollback and rolledBack.
		assertEquals(List.of("begin true", "begun true", "verify true", "committed true", "begin true", "begun true",
				"rollback true", "rolledBack true"), calls);
	}

	@Test
	void transactionsOfOneObjectManagerAreEachReportedOnce() {
		// Two transactions run one after the other on one object manager. Each begin and commit is
		// reported exactly once: true for first, then false for second.
		ObjectManager om = new ObjectManager(db);
		Transaction first = new Transaction(om);
		EventServices.getTransactionEventSupport(db).addTransactionListener(new TransactionListener() {
			public void begin(TransactionEvent e) { calls.add("begin " + (e.getTransaction() == first)); }
			public void begun(TransactionEvent e) { }
			public void verify(TransactionEvent e) { }
			public void committed(TransactionEvent e) { calls.add("committed " + (e.getTransaction() == first)); }
			public void commitFailed(TransactionEvent e) { }
			public void checkpointed(TransactionEvent e) { }
			public void checkpointFailed(TransactionEvent e) { }
			public void rolledBack(TransactionEvent e) { }
			public void rollback(TransactionEvent e) { }
		});
		first.begin();
		first.commit();
		Transaction second = new Transaction(om);
		second.begin();
		second.commit();
		assertEquals(List.of("begin true", "committed true", "begin false", "committed false"), calls);
		om.close();
	}

	@Test
	void persistentObjectListenersAreToldOfWrites() throws Exception {
		Transaction t = begin();
		Shelf ann = new Shelf("Ann", 31);
		EventServices.getPersistentObjectEventSupport(t).addPersistentObjectListener(new PersistentObjectListener() {
			public void activated(PersistentObjectEvent e) { }
			public void deactivated(PersistentObjectEvent e) { }
			public void preRead(PersistentObjectEvent e) { }
			public void postRead(PersistentObjectEvent e) { }
			// Only events for ann are recorded, so writes of any other object do not change the
			// list.
			public void preWrite(PersistentObjectEvent e) { if (e.getPersistentObject() == ann) calls.add("preWrite"); }
			public void postWrite(PersistentObjectEvent e) { if (e.getPersistentObject() == ann) calls.add("postWrite"); }
			public void preDelete(PersistentObjectEvent e) { }
			public void postDelete(PersistentObjectEvent e) { }
		});
		db.bind(ann, "ann");
		t.commit();
		assertEquals(List.of("preWrite", "postWrite"), calls);
	}

	@Test
	void reconnectIsRefusedUnlessEnabled() {
		// db was opened without reconnect enabled, so reconnect fails with a message ending in
		// Reconnect not enabled.
		POETRuntimeException e = assertThrows(POETRuntimeException.class, () -> Reconnect.reconnect(db, url));
		assertTrue(e.getMessage().endsWith("Reconnect not enabled"), e.getMessage());
	}

	@Test
	void monitorAndReplicationWrapTheJdoOnes() throws Exception {
		DatabaseMonitor monitor = DatabaseMonitor.getDatabaseMonitor(db);
		PersistenceManagerFactory factory = PersistenceManagerFactories.getFactory();
		factory.setConnectionURL(url);
		// A JDO connection to the same database gives the ODMG monitor a client entry; only the
		// first entry's name is checked.
		PersistenceManager other = factory.getPersistenceManager();
		assertEquals(System.getProperty("user.name"), ((ClientInfo) monitor.getClients().next()).getName());
		other.close();
		monitor.close();
		// The replica path is the part of url after the LOCAL prefix with .replica appended. It is
		// deleted first so addReplica does not find an old file.
		String replica = url.substring("fastobjects://LOCAL/".length()) + ".replica";
		new File(replica).delete();
		PrimaryDatabaseAdmin admin = PrimaryDatabaseAdmin.getPrimaryDatabaseAdmin(db);
		admin.addReplica(replica, "LOCAL", PrimaryDatabaseAdmin.COPY_DB, true);
		assertEquals(1, admin.getNumberOfReplica());
		// Removes the first replica the iterator returns, which takes the count back to 0.
		admin.removeReplica((ReplicaDatabaseInfo) admin.getReplicaDatabaseInfoIterator().next(), true);
		assertEquals(0, admin.getNumberOfReplica());
		admin.close();
	}
}
