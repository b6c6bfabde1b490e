/*
 * Manages the security descriptions kept on a local factory, and starts or ends secure
 * communication on a persistence manager's database. The three setters swap a description in and
 * return the one it replaced, so a caller can restore it later. The factory overloads of the
 * communication calls get a persistence manager from the factory and act on its database. Recoding
 * runs as an admin command under DatabaseAdministration's static lock.
 */
package com.midaza.jdo.admin;

import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.jdo.PersistenceManagers;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.DatabaseConstants;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

public class Encryption implements DatabaseConstants {
	public static SecurityDescription setRecodingDescription(
		PersistenceManagerFactory pmf, SecurityDescription sd) {
		LocalPersManagerFactory lpmf = PersistenceManagerFactories.cast(pmf);
		SecurityDescription result = lpmf.getRecodingDescription();
		lpmf.setRecodingDescription(sd);
		return result;
	}

	public static SecurityDescription setEncryptionDescription(
		PersistenceManagerFactory pmf, SecurityDescription sd) {
		LocalPersManagerFactory lpmf = PersistenceManagerFactories.cast(pmf);
		SecurityDescription result = lpmf.getEncryptionDescription();
		lpmf.setEncryptionDescription(sd);
		return result;
	}

	public static SecurityDescription setCommunicationDescription(
		PersistenceManagerFactory pmf, SecurityDescription sd) {
		LocalPersManagerFactory lpmf = PersistenceManagerFactories.cast(pmf);
		SecurityDescription result = lpmf.getCommunicationDescription();
		lpmf.setCommunicationDescription(sd);
		return result;
	}

	public static void startSecureCommunication(
		PersistenceManagerFactory pmf, SecurityDescription sd) {
		// Acts on whichever persistence manager the factory returns for this call.
		startSecureCommunication(pmf.getPersistenceManager(), sd);
	}

	public static void startSecureCommunication(
		PersistenceManager pm, SecurityDescription sd) {
		LocalPersistenceManager lpm = PersistenceManagers.cast(pm);
		DatabaseAdapter db = lpm.getDatabase();
		db.startSecureCommunication(sd);
	}

	public static void endSecureCommunication(
		PersistenceManagerFactory pmf) {
		PersistenceManager pm = pmf.getPersistenceManager();
		endSecureCommunication(pm);
		LocalPersistenceManager lpm = PersistenceManagers.cast(pm);
		DatabaseAdapter db = lpm.getDatabase();
		db.endSecureCommunication();
	}

	public static void endSecureCommunication(
		PersistenceManager pm) {
		LocalPersistenceManager lpm = PersistenceManagers.cast(pm);
		DatabaseAdapter db = lpm.getDatabase();
		db.endSecureCommunication();
	}

	/**
	 * The admin command's result code is dropped.
	 */
	public static void recoding(PersistenceManagerFactory pmf) {
		DatabaseAdministration.executeAdminCommand(pmf, RECODING,null);
	}
}
