package com.midaza.jdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.jdo.admin.Backup;
import com.midaza.jdo.admin.ClientInfo;
import com.midaza.jdo.admin.DatabaseAdministration;
import com.midaza.jdo.admin.DatabaseMonitor;
import com.midaza.jdo.admin.Encryption;
import com.midaza.jdo.admin.RecoveryAdministration;
import com.midaza.jdo.admin.RecoveryInfo;
import com.midaza.jdo.admin.SecurityDescription;
import com.midaza.jdo.admin.UserAdministration;
import com.midaza.jdo.event.ProgressEvent;
import com.midaza.jdo.event.ProgressListener;
import com.midaza.jdo.example.Person;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * Database administration, backup, users and encryption, through the public API down to the
 * stand-in engine.
 */
class AdministrationJobsTest extends DatabaseTestBase {

	/** Collects the progress events it is given as "starting", percentages and "finished". */
	static class Progress implements ProgressListener {
		final List<String> seen = new ArrayList<>();

		public void starting(ProgressEvent e) {
			seen.add("starting");
		}

		public void progress(ProgressEvent e) {
			seen.add(Integer.toString(e.getPercentage()));
		}

		public void finished(ProgressEvent e) {
			seen.add("finished");
		}

		public void information(ProgressEvent e) {
		}
	}

	@Test
	void utilitiesRunWithProgressAndDeleteLeavesNoDatabase() {
		store(new Person("Ann", 31), new Person("Bob", 45));
		List<Consumer<PersistenceManagerFactory>> utilities = List.of(DatabaseAdministration::recover,
				DatabaseAdministration::reorganize, DatabaseAdministration::defragment, DatabaseAdministration::reindex,
				DatabaseAdministration::update, DatabaseAdministration::versionAll,
				DatabaseAdministration::garbageCollection, DatabaseAdministration::convert);
		for (Consumer<PersistenceManagerFactory> utility : utilities) {
			Progress progress = new Progress();
			Events.addProgressListener(pmf, progress);
			utility.accept(pmf);
			Events.removeProgressListener(pmf, progress);
			if (utility != utilities.get(6)) {
				assertEquals(List.of("starting", "50", "100", "finished"), progress.seen);
			}
		}
		assertEquals(List.of("Ann", "Bob"), persons(pmf));
		PersistenceManager pm = open();
		assertEquals(0, DatabaseAdministration.check(pm, DatabaseAdministration.CHK_RECORD_FSM, null, null, "all"));
		DatabaseAdministration.adjustServerThreads(pm, 4);
		DatabaseMonitor monitor = DatabaseMonitor.getDatabaseMonitor(pmf);
		assertEquals(4, ((ClientInfo) monitor.getClients(true).next()).getRequestedThreadCount());
		monitor.close();
		closeManagers();
		DatabaseAdministration.delete(pmf);
		assertFalse(new File(file()).exists());
		assertThrows(DatabaseNotFoundException.class, () -> DatabaseAdministration.reorganize(pmf));
		assertThrows(DatabaseNotFoundException.class, () -> DatabaseAdministration.delete(pmf));
	}

	@Test
	void incrementalBackupIsRestoredWithTheObjectsStoredBeforeIt() {
		String backup = file() + ".backup";
		new File(backup).delete();
		store(new Person("Ann", 31));
		PersistenceManager pm = open();
		Backup.beginIncrementalBackup(pm, backup);
		assertTrue(Backup.isIncrementalBackupEnabled(pm));
		pm.makePersistent(new Person("Bob", 45));
		pm.currentTransaction().commit();
		Backup.endIncrementalBackup(pm);
		assertFalse(Backup.isIncrementalBackupEnabled(pm));
		pm.currentTransaction().begin();
		pm.makePersistent(new Person("Cid", 28));
		pm.currentTransaction().commit();
		closeManagers();
		DatabaseAdministration.delete(pmf);
		pmf = factory(url);
		Backup.restoreBackup(pmf, backup);
		assertEquals(List.of("Ann", "Bob"), persons(pmf));
	}

	@Test
	void externalBackupRunsFromItsBeginToItsEnd() {
		PersistenceManager pm = open();
		Backup.beginExternalBackup(pm);
		assertTrue(Backup.isExternalBackupRunning(pm));
		Backup.endExternalBackup(pm);
		assertFalse(Backup.isExternalBackupRunning(pm));
	}

	@Test
	void userAuthorizationAdmitsTheAdministratorAndUsersWithTheDefaultRights() {
		store(new Person("Ann", 31));
		String file = file();
		UserAdministration.enableUserAuthorization(factory("fastobjects://boss@LOCAL/" + file), "secret", true, false,
				false);
		assertThrows(NoAccessException.class, () -> persons(factory(url)));
		assertThrows(NoAccessException.class, () -> persons(factory("fastobjects://boss:wrong@LOCAL/" + file)));
		PersistenceManagerFactory boss = factory("fastobjects://boss:secret@LOCAL/" + file);
		PersistenceManager pm = boss.getPersistenceManager();
		UserAdministration.changePassword(pm, "eve", "", "apple");
		pm.close();
		PersistenceManagerFactory eve = factory("fastobjects://eve:apple@LOCAL/" + file);
		assertEquals(List.of("Ann"), persons(eve));
		PersistenceManager evePm = eve.getPersistenceManager();
		evePm.currentTransaction().begin();
		assertThrows(NoAccessException.class, () -> evePm.makePersistent(new Person("Eve", 20)));
		evePm.currentTransaction().rollback();
		evePm.close();
		assertThrows(NoAccessException.class, () -> DatabaseAdministration.reorganize(eve));
		DatabaseAdministration.reorganize(factory("fastobjects://boss:secret@LOCAL/" + file));
	}

	@Test
	void encryptedDatabaseOpensOnlyWithItsDescription() {
		store(new Person("Ann", 31));
		SecurityDescription key = new SecurityDescription("standin", "AES",
				"0123456789abcdef".getBytes(StandardCharsets.US_ASCII), new Properties());
		DatabaseAdministration.admin(url, DatabaseAdministration.RECODING, null,
				Map.of(SecurityDescription.RECODING_DESC, key), null);
		assertThrows(NoAccessException.class, () -> persons(factory(url)));
		PersistenceManagerFactory encrypted = factory(url);
		Encryption.setEncryptionDescription(encrypted, key);
		assertEquals(List.of("Ann"), persons(encrypted));
	}

	@Test
	void recoveryIsConfiguredAndReportsItsSettings() {
		PersistenceManager pm = open();
		RecoveryAdministration.enableRecovery(pm);
		RecoveryAdministration.configureRecovery(pm, new RecoveryInfo(10, 20, "", 5, true, 7));
		assertEquals(20, RecoveryAdministration.getRecoveryState(pm).getMaxSize());
	}
}
