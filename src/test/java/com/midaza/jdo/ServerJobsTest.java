/*
 * Drives database monitoring, server administration, replication and reconnect through their
 * public entry points, against a database the base class provides for each test. The monitor test
 * first stores two persons and reorganizes, so the event log, record count and index list have
 * something to report. The server tests read clients, server time, verbosity and licences. The
 * replica test copies the database to a replica, compares its ids with the primary's and removes
 * it. The reconnect test kills every client in the middle of a transaction and expects the commit
 * to still succeed.
 */
package com.midaza.jdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.jdo.admin.ClientInfo;
import com.midaza.jdo.admin.DatabaseAdministration;
import com.midaza.jdo.admin.DatabaseEventInfo;
import com.midaza.jdo.admin.DatabaseIndexInfo;
import com.midaza.jdo.admin.DatabaseMonitor;
import com.midaza.jdo.admin.ServerAdministration;
import com.midaza.jdo.cluster.DatabaseInfo;
import com.midaza.jdo.cluster.PrimaryDatabaseAdmin;
import com.midaza.jdo.cluster.Reconnect;
import com.midaza.jdo.cluster.ReplicaDatabaseInfo;
import com.midaza.jdo.example.Person;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * The database monitor, the server administration, replicas and reconnect, through the public API
 * down to the stand-in engine.
 */
class ServerJobsTest extends DatabaseTestBase {

	/**
	 * Drains any iterator into a list, casting each element to T without a check, so the caller
	 * chooses the element type. An element of another type fails only when the caller uses it as
	 * T.
	 */
	static <T> List<T> list(Iterator<?> it) {
		List<T> list = new ArrayList<>();
		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			T t = (T) it.next();
			list.add(t);
		}
		return list;
	}

	@Test
	void monitorShowsInfoClientsEventsAndIndexesOfAnOpenDatabase() {
		store(new Person("Ann", 31), new Person("Bob", 45));
		DatabaseAdministration.reorganize(pmf);
		PersistenceManager pm = open();
		// An indexed read on name is done before the monitor is asked; the index list checked
		// below expects name as its first entry.
		Extents.iterator(pm.getExtent(Person.class, true), "name", "Bob", true);
		Properties info = DatabaseMonitor.getDatabaseInfo(pm);
		assertEquals("test", info.getProperty("DictionaryLogicalName"));
		// Read before the second persistence manager is opened. The extended record count of 2
		// matches the two persons stored above.
		assertEquals("1", info.getProperty("DatabaseNumClients"));
		assertTrue(Long.parseLong(info.getProperty("DatabaseLengthOfFile")) > 0);
		assertEquals("0", info.getProperty("DatabaseIndexFileVersion"));
		assertEquals("2", DatabaseMonitor.getDatabaseExtendedInfo(pm).getProperty("DatabaseNumberOfUserRecords"));

		DatabaseMonitor monitor = DatabaseMonitor.getDatabaseMonitor(pmf);
		// A second connection on the same url is opened before getClients, yet exactly one client
		// entry is expected, named after the user.name system property.
		PersistenceManager other = factory(url).getPersistenceManager();
		List<ClientInfo> clients = list(monitor.getClients());
		assertEquals(1, clients.size());
		assertEquals(System.getProperty("user.name"), clients.get(0).getName());
		other.close();
		// Administration events are read from position 0; the last one must be the reorganize done
		// at the start of the test, naming the database file.
		List<DatabaseEventInfo> events = list(monitor.getDatabaseEvents(DatabaseMonitor.ADMINISTRATION_EVENTS, 0, false));
		assertEquals("reorganize of " + file(),
				events.get(events.size() - 1).getEventMessage());
		List<DatabaseIndexInfo> indexes = list(monitor.getIndexInfos(false));
		assertEquals("name", indexes.get(0).getIndexName());
		assertEquals(Person.class.getName(), indexes.get(0).getClassName());
		assertEquals(DatabaseIndexInfo.STATE_ACTIVE, indexes.get(0).getStateString());
		monitor.close();
	}

	@Test
	void serverAdministrationListsClientsAndRefusesLicences() throws Exception {
		PersistenceManager pm = open();
		ServerAdministration server = ServerAdministration.getServerAdministration(pmf);
		// The server-wide list only has to contain an entry on this test's database file. The
		// first entry is then fetched again by its id and the names are compared.
		List<ClientInfo> clients = list(server.getAllClients());
		assertTrue(clients.stream().anyMatch(c -> c.getDatabase().equals(file())));
		ClientInfo client = server.getClient(clients.get(0).getClientId());
		assertEquals(clients.get(0).getName(), client.getName());
		// The server time must lie within five seconds of local time in either direction.
		assertTrue(Math.abs(server.getServerTime().getTime() - System.currentTimeMillis()) < 5000);
		server.setVerbose(3);
		assertEquals(3, server.getVerbose());
		// Any licence key is refused with NoAccessException and the count stays 0, so
		// unregistering index 0 fails with NoSuchObjectException.
		assertThrows(NoAccessException.class, () -> server.registerLicense("ANY-KEY"));
		assertEquals(0, server.getNumberOfRegisteredLicenses());
		assertThrows(NoSuchObjectException.class, () -> server.unregisterLicense(0));
		server.close();
	}

	@Test
	void replicasAreAddedListedDescribedAndRemoved() {
		String replica = file() + ".replica";
		// Removes any replica file left by an earlier run so addReplica starts with no file;
		// delete returns false when the file is absent.
		new File(replica).delete();
		store(new Person("Ann", 31));
		PrimaryDatabaseAdmin admin = PrimaryDatabaseAdmin.getPrimaryDatabaseAdmin(pmf);
		// With COPY_DB the stored person is copied over, so the replica's highest transaction id
		// and object id are expected to equal the primary's.
		admin.addReplica(replica, "LOCAL", PrimaryDatabaseAdmin.COPY_DB, true);
		assertEquals(1, admin.getNumberOfReplica());
		List<ReplicaDatabaseInfo> replicas = list(admin.getReplicaDatabaseInfoIterator());
		ReplicaDatabaseInfo r = replicas.get(0);
		assertEquals(replica, r.getDatabaseName());
		assertTrue(r.isActive());
		assertTrue(r.isDefaultReplica());
		assertEquals(0, r.checkStatus());
		DatabaseInfo primaryInfo = admin.retrieveDatabaseInfo();
		DatabaseInfo replicaInfo = r.retrieveDatabaseInfo(true);
		assertTrue(primaryInfo.isReplicationEnabled());
		assertEquals(primaryInfo.getHighestTransactionId(), replicaInfo.getHighestTransactionId());
		assertEquals(primaryInfo.getHighestObjectId(), replicaInfo.getHighestObjectId());
		admin.removeReplica(r, true);
		assertEquals(0, admin.getNumberOfReplica());
		admin.close();
		// Bob is stored after the replica was removed, so the replica opened through its own url
		// must still hold only Ann.
		store(new Person("Bob", 45));
		assertEquals(List.of("Ann"), persons(factory("fastobjects://LOCAL/" + replica)));
	}

	@Test
	void reconnectRestoresAConnectionThatTheServerDropped() throws Exception {
		// A separate factory with reconnect enabled; the base class pmf is used here only for
		// server administration and the final read.
		Properties props = new Properties();
		props.put("javax.jdo.option.ConnectionURL", url);
		props.put("fastobjects.backend.enableReconnect", "true");
		PersistenceManagerFactory reconnecting = PersistenceManagerFactories.getPersistenceManagerFactory(props);
		PersistenceManager pm = reconnecting.getPersistenceManager();
		pm.currentTransaction().begin();
		pm.makePersistent(new Person("Ann", 31));
		ServerAdministration server = ServerAdministration.getServerAdministration(pmf);
		// Kills every client, including the reconnecting one, while its transaction is open. The
		// explicit type argument gives list its element type, which the for-each cannot infer.
		for (ClientInfo c : ServerJobsTest.<ClientInfo>list(server.getAllClients())) {
			server.killClient(c.getClientId());
		}
		assertTrue(list(server.getAllClients()).isEmpty());
		// This call and the commit run after the kill, and afterwards the server again counts
		// exactly one client.
		pm.makePersistent(new Person("Bob", 45));
		pm.currentTransaction().commit();
		assertEquals(1, list(server.getAllClients()).size());
		Reconnect.setReconnectServer(reconnecting, "backup");
		assertEquals("backup", Reconnect.getReconnectServer(reconnecting));
		// Reconnecting to host spare leaves no client on the local server, while an administration
		// on spare lists one.
		Reconnect.reconnect(reconnecting, "spare");
		assertTrue(list(server.getAllClients()).isEmpty());
		ServerAdministration spare = ServerAdministration.getServerAdministration(
				factory("fastobjects://spare/" + file()));
		assertEquals(1, list(spare.getAllClients()).size());
		spare.close();
		pm.close();
		server.close();
		pm = open();
		// Both persons are found by a fresh manager, so the transaction begun before the kill
		// committed in full.
		assertEquals(List.of("Ann", "Bob"), names(pm.getExtent(Person.class, true).iterator()));
		assertFalse(pm.isClosed());
	}
}
