package com.midaza.jdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.jdo.admin.Backup;
import com.midaza.jdo.admin.ClientInfo;
import com.midaza.jdo.admin.DatabaseAdministration;
import com.midaza.jdo.admin.DatabaseIndexInfo;
import com.midaza.jdo.admin.DatabaseMonitor;
import com.midaza.jdo.admin.Encryption;
import com.midaza.jdo.admin.SecurityDescription;
import com.midaza.jdo.admin.ServerAdministration;
import com.midaza.jdo.admin.UserAdministration;
import com.midaza.jdo.cluster.PrimaryDatabaseAdmin;
import com.midaza.jdo.event.ProgressCancel;
import com.midaza.jdo.event.ProgressEvent;
import com.midaza.jdo.example.Person;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * The rules the administration, monitor and cluster jobs rest on: utilities need a closed
 * database and can be cancelled, check and reindex follow the index states, backups and replicas
 * follow the primary's changes, users and encryption guard the database, a dropped connection
 * without reconnect stays dropped.
 */
class AdministrationRulesTest extends DatabaseTestBase {

	String file() {
		return url.substring("fastobjects://LOCAL/".length());
	}

	@Test
	void checkAndReindexFollowTheIndexStatesAndUtilitiesNeedAClosedDatabase() {
		store(new Person("Ann", 31));
		PersistenceManager pm = open();
		Extents.iterator(pm.getExtent(Person.class, true), "name", "Ann", true);
		assertThrows(NoAccessException.class, () -> DatabaseAdministration.delete(pmf));
		DatabaseMonitor monitor = DatabaseMonitor.getDatabaseMonitor(pmf);
		Iterator<?> indexes = monitor.getIndexInfos(false);
		((DatabaseIndexInfo) indexes.next()).changeState(DatabaseIndexInfo.STATE_DEFECT);
		monitor.changeIndexInfoStates(indexes);
		monitor.close(indexes);
		monitor.close();
		assertEquals(DatabaseAdministration.WRN_DATABASE_NEEDS_REINDEX,
				DatabaseAdministration.check(pm, null, null, null, "all"));
		closeManagers();
		AdministrationJobsTest.Progress cancel = new AdministrationJobsTest.Progress() {
			@Override
			public void progress(ProgressEvent e) {
				throw new ProgressCancel("stop");
			}
		};
		Events.addProgressListener(pmf, cancel);
		assertThrows(ProgressCancel.class, () -> DatabaseAdministration.reindex(pmf));
		Events.removeProgressListener(pmf, cancel);
		assertEquals(DatabaseAdministration.WRN_DATABASE_NEEDS_REINDEX,
				DatabaseAdministration.check(open(), null, null, null, "all"));
		closeManagers();
		DatabaseAdministration.reindex(pmf);
		assertEquals(0, DatabaseAdministration.check(open(), null, null, null, "all"));
	}

	@Test
	void externalBackupHoldsOffChangesUntilItEnds() {
		PersistenceManager pm = open();
		Backup.beginExternalBackup(pm);
		assertTrue(Backup.isExternalBackupRunning(pm));
		assertThrows(NoAccessException.class, () -> pm.makePersistent(new Person("Ann", 31)));
		Backup.endExternalBackup(pm);
		pm.currentTransaction().rollback();
		pm.currentTransaction().begin();
		pm.makePersistent(new Person("Ann", 31));
		pm.currentTransaction().commit();
	}

	@Test
	void aReplicaGetsThePrimarysCommitsWhileActiveAndOpensForReadingOnly() {
		String replica = file() + ".replica";
		new File(replica).delete();
		PrimaryDatabaseAdmin admin = PrimaryDatabaseAdmin.getPrimaryDatabaseAdmin(pmf);
		assertThrows(DatabaseNotFoundException.class,
				() -> admin.addReplica(replica, "LOCAL", PrimaryDatabaseAdmin.USE_EXISTING_DB, false));
		admin.addReplica(replica, "LOCAL", PrimaryDatabaseAdmin.COPY_DB, PrimaryDatabaseAdmin.LAZY_DATA_SAFETY);
		store(new Person("Ann", 31));
		admin.close();
		PersistenceManager pm = factory("fastobjects://LOCAL/" + replica).getPersistenceManager();
		pm.currentTransaction().begin();
		assertEquals(List.of("Ann"), names(pm.getExtent(Person.class, true).iterator()));
		assertThrows(NoAccessException.class, () -> pm.makePersistent(new Person("Bob", 45)));
		pm.currentTransaction().rollback();
		pm.close();
	}

	@Test
	void usersNeedTheirPasswordAndTheirRights() {
		store(new Person("Ann", 31));
		UserAdministration.enableUserAuthorization(factory("fastobjects://boss@LOCAL/" + file()), "secret", true, true,
				false);
		PersistenceManagerFactory eve = factory("fastobjects://eve@LOCAL/" + file());
		PersistenceManager pm = eve.getPersistenceManager();
		assertThrows(NoAccessException.class, () -> UserAdministration.changePassword(pm, "boss", "guess", "mine"));
		DatabaseMonitor monitor = DatabaseMonitor.getDatabaseMonitor(eve);
		assertEquals(List.of("eve"), ServerJobsTest.<ClientInfo>list(monitor.getClients(true)).stream()
				.map(ClientInfo::getName).collect(Collectors.toList()));
		monitor.close();
		pm.currentTransaction().begin();
		Object ann = pm.getExtent(Person.class, true).iterator().next();
		pm.deletePersistent(ann);
		assertThrows(NoAccessException.class, () -> pm.currentTransaction().commit());
		if (pm.currentTransaction().isActive()) {
			pm.currentTransaction().rollback();
		}
		pm.close();
	}

	@Test
	void utilitiesOnAnEncryptedDatabaseNeedItsDescription() {
		SecurityDescription key = new SecurityDescription("standin", "AES",
				"0123456789abcdef".getBytes(StandardCharsets.US_ASCII), new Properties());
		DatabaseAdministration.admin(url, DatabaseAdministration.RECODING, null,
				Map.of(SecurityDescription.RECODING_DESC, key), null);
		assertThrows(NoAccessException.class, () -> DatabaseAdministration.reorganize(pmf));
		Encryption.setEncryptionDescription(pmf, key);
		DatabaseAdministration.reorganize(pmf);
	}

	@Test
	void aDroppedConnectionWithoutReconnectIsReported() throws Exception {
		PersistenceManager pm = open();
		ServerAdministration server = ServerAdministration.getServerAdministration(pmf);
		for (ClientInfo c : ServerJobsTest.<ClientInfo>list(server.getAllClients())) {
			server.killClient(c.getClientId());
		}
		server.close();
		assertThrows(DisconnectedException.class, () -> pm.makePersistent(new Person("Ann", 31)));
		pm.currentTransaction().rollback();
		pm.close();
	}
}
