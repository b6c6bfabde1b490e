package com.midaza.jdo.admin;

import com.midaza.rt.db.DatabaseConstants;

import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * The RecoveryAdministration is used to define and interrogate recovery through the JDO persistence manager.
 */

public class RecoveryAdministration implements DatabaseConstants {

	/**
	 * Private constructor, so the class is only used through its static methods.
	 */
	private RecoveryAdministration() {}

	/**
	 * With this method one can adjust recovery settings at runtime.
	 * Settings are applied only if recovery is enabled.
	 *
	 * @param 	pm		the <code>PersistenceManager</code> instance.
	 * @param	info	object specifing recovery settings.
	 */

	public static void configureRecovery(PersistenceManager pm, RecoveryInfo info) {
		// A null info throws NullPointerException before anything is sent. Settings only take
		// effect while recovery is enabled.
		DatabaseAdministration.executeConfigCommand(pm, "configureRecovery", info.getProperties());
	}

	/**
	 * Turn recovery for a a connected database off.
	 * The disableRecovery command turns off database recovery but will not delete the recovery files.
	 *
	 * @param pm    The <code>PersistenceManager</code> instance.
	 */

	public static void disableRecovery(PersistenceManager pm) {
		// Per-manager config command; the recovery files are kept. forceNoRecovery is the
		// factory-level admin command that removes the log file.
		DatabaseAdministration.executeConfigCommand(pm, "disableRecovery", null);
	}

	/**
	 * Turn recovery for a connected database on.
	 *
	 * @param pm    The <code>PersistenceManager</code> instance.
	 */

	public static void enableRecovery(PersistenceManager pm) {
		DatabaseAdministration.executeConfigCommand(pm, "enableRecovery", null);
	}

	/**
	 * This method disables recovery and removes the log file of a database.
	 *
	 * @param      pmf     The PersistenceManagerFactory instance.
	 */

	public static void forceNoRecovery(PersistenceManagerFactory pmf) {
		DatabaseAdministration.executeAdminCommand(pmf, "forceNoRecovery", null);
	}

	/**
	 * Returns the current state of recovery settings.
	 *
	 * @param      pm      The <code>PersistenceManager</code> instance.
	 * @return RecoveryInfo object specifing the current recovery settings.
	 */

	public static RecoveryInfo getRecoveryState(PersistenceManager pm) {
		Properties props = new Properties();
		// The returned RecoveryInfo parses the filled properties. A missing numeric key makes that
		// constructor throw NumberFormatException.
		DatabaseAdministration.executeConfigCommand(pm, "recoveryState", props);
		return new RecoveryInfo(props);
	}

}
