package com.midaza.jdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.midaza.jdo.admin.ClientInfo;
import com.midaza.jdo.admin.DatabaseAdministration;
import com.midaza.jdo.admin.DatabaseIndexInfo;
import com.midaza.jdo.admin.DatabaseMonitor;
import com.midaza.jdo.admin.ServerAdministration;
import com.midaza.jdo.cluster.PrimaryDatabaseAdmin;
import com.midaza.jdo.event.ProgressCancel;
import com.midaza.jdo.event.ProgressEvent;
import com.midaza.jdo.example.Person;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.jdo.PersistenceManager;

import org.junit.jupiter.api.Test;

/**
 * The rules the administration, monitor and cluster jobs rest on: utilities need a closed
 * database and can be cancelled, check and reindex follow the index states, replicas follow the
 * primary's changes, a dropped connection without reconnect stays dropped.
 */
class AdministrationRulesTest extends DatabaseTestBase {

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
