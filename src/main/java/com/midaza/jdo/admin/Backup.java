package com.midaza.jdo.admin;

import com.midaza.rt.db.DatabaseConstants;

import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * A Backup object is used to define and control hot online backups of the database.
 * An external backup mode can be invoked with beginExternalBackup. When the backup
 * is completed, endExternalBackup always must be called, to turn off backup mode.
 * During backup mode, the following operations are not allowed:
 * <ul>
 *   <li> any object creation or modification</li>
 *   <li> commit</li>
 *   <li> database administration, defragmentation, conversion</li>
 * </ul>
 * Otherwise the database operation is not affected by backup mode.
 */
public class Backup implements DatabaseConstants {

	/**
	 * Private constructor, so the class is only used through its static methods.
	 */
	private Backup() {}

	/**
	 * Turn on external backup mode.
	 * During backup mode, no create, modify or commit operations are allowed.
	 * This allows an external on line backup of the data files.
	 * Backup mode must be ended with endExternalBackup.
	 *
	 * @param pm  The <code>PersistenceManager</code> instance.
	 */

	public static void beginExternalBackup(PersistenceManager pm) {
		// Must be paired with endExternalBackup on the same database; writes and commits stay
		// blocked until then. Runs under the persistence manager's own lock, not the class-wide
		// admin lock.
		DatabaseAdministration.executeConfigCommand(pm, "beginExternalBackup", null);
	}


	/**
	 * Start incremental online backup of the server database into the mirror database.
	 * As long as incremental backup is enabled, all write activities are logged for the mirror database.
	 * A call to commit or endTransaction (outermost level) stalls until the write access in the mirror database has been completed.
	 * Objects do not have to be locked because the mirror database is private.
	 *
	 * @param pm  The <code>PersistenceManager</code> instance.
	 * @param backupLocation String specifying the location of the mirror database.
	 * @return	Always <code>null</code>.
	 */

	public static BackupInfo beginIncrementalBackup(PersistenceManager pm, String backupLocation) {
		// The location goes under the key "location"; Properties rejects a null value, so a null
		// backupLocation fails here with a NullPointerException.
		Properties info = new Properties();
		info.put("location", backupLocation);
		DatabaseAdministration.executeConfigCommand(pm, "beginIncrementalBackup", info);
		return null;
	}

	/**
	 * Notify server that external backup has finished.
	 *
	 * @param pm  The <code>PersistenceManager</code> instance.
	 */

	public static void endExternalBackup(PersistenceManager pm) {
		DatabaseAdministration.executeConfigCommand(pm, "endExternalBackup", null);
	}


	/**
	 * End incremental online backup of the server database into the mirror database.
	 * Terminate the logging of write activities, which are sent to the mirror database.
	 * A call to commit or endTransaction (outermost level) waits until all updates of the mirror database,
	 * which belong to updates in the transaction, are written there.
	 *
	 * @param pm  The <code>PersistenceManager</code> instance.
	 */

	public static void endIncrementalBackup(PersistenceManager pm) {
		DatabaseAdministration.executeConfigCommand(pm, "endIncrementalBackup", null);
	}


	/**
	 * Query if external backup mode is active for the database.
	 *
	 * @param pm  The <code>PersistenceManager</code> instance.
	 * @return boolean value denoting external backup is running.
	 */

	public static boolean isExternalBackupRunning(PersistenceManager pm) {
		Properties info = new Properties();
		// The command fills the passed Properties; only the presence of a "true" key matters,
		// never its value.
		DatabaseAdministration.executeConfigCommand(pm, "isExternalBackupRunning", info);
		return (info.get("true") != null);
	}


	/**
	 * Query if incremental backup is active for the database.
	 *
	 * @param pm  The <code>PersistenceManager</code> instance.
	 * @return boolean value denoting incremental backup is running.
	 */

	public static boolean isIncrementalBackupEnabled(PersistenceManager pm) {
		Properties info = new Properties();
		// The command string is "isIncrementalBackupRunning" although the method says Enabled; the
		// result is read the same way as for external backup.
		DatabaseAdministration.executeConfigCommand(pm, "isIncrementalBackupRunning", info);
		return (info.get("true") != null);
	}

	/**
	 * Restore database files from previously made backup files.
	 *
	 * @param pmf         The <code>PersistenceManagerFactory</code> instance associated
	 * 					with the current database.
	 * @param backupLocation String specifing the location of backup database.
	 */

	public static void restoreBackup(PersistenceManagerFactory pmf, String backupLocation) {
		Properties info = new Properties();
		// Same "location" key as beginIncrementalBackup. Runs as an admin command on the factory,
		// so it is serialized with all other admin commands.
		info.put("location", backupLocation);
		DatabaseAdministration.executeAdminCommand(pmf, "restoreBackup", info);
	}

	/**
	 * Change roles of server and mirror database.
	 * After a transport of database files, this method can be used change roles of server and mirror database.
	 *
	 * @param pm  The <code>PersistenceManager</code> instance.
	 * @return BackupInfo instance containing old and new file names.
	 */

	public static BackupInfo switchBackup(PersistenceManager pm) {
		Properties info = new Properties();
		DatabaseAdministration.executeConfigCommand(pm, "switchBackup", info);
		// A key missing from the result yields a null name in the returned BackupInfo rather than
		// an error.
		String oldFileName = (String)info.get("oldFileName");
		String newFileName = (String)info.get("newFileName");
		return new BackupInfo(oldFileName, newFileName);
	}

}
