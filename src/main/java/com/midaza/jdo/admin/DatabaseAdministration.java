/*
 * Static entry points that run administrative work against a database: creating it, running
 * maintenance commands such as recover or reindex, running checks, adjusting server threads and
 * sending free-form admin commands. Calls given a factory or a database URL build or resolve a
 * DatabaseAdapter and call it while holding one static lock, so those calls run one at a time.
 * Calls given an open PersistenceManager use that manager's database and lock on its own sync
 * object instead. For URL-based admin, security descriptions from a map are applied to the fresh
 * factory before its adapter is made.
 */
package com.midaza.jdo.admin;

import com.midaza.jdo.Events;
import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.jdo.PersistenceManagers;
import com.midaza.jdo.event.ProgressListener;
import com.midaza.rt.db.AdapterFactory;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.DatabaseConstants;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

public class DatabaseAdministration implements DatabaseConstants {
	/**
	 * Shared monitor for create, admin and executeAdminCommand; executeConfigCommand locks on the
	 * persistence manager's sync object instead.
	 */
	private static DatabaseAdministration sync = new DatabaseAdministration();

	public static final String CHK_RECORD_FSM = "freeStore";

	public static final String CHK_RECORD_CONFLICTS = "conflicts";

	public static final String CHK_RECORD_LEAKS = "leaks";

	public static final String CHK_OBJECT_CRC = "checkSums";

	public static final String CHK_OBJECT_SCHEMA = "schema";

	public static final String CHK_OBJECT_IDX = "systemIndex";

	public static final String CHK_OBJECT_SCAN = "objectScan";

	public static final String CHK_OBJECT_WALK = "objectWalk";

	public static final String CHK_INDEX_TREES = "indexTrees";

	public static final int WRN_DATABASE_NEEDS_REPAIR = 2660;

	public static final int WRN_DATABASE_NEEDS_REORG = 2661;

	public static final int WRN_DATABASE_NEEDS_REORG_REPAIR = 2662;

	public static final int WRN_DATABASE_NEEDS_REINDEX = 2663;

	public static final int WRN_DATABASE_NEEDS_REINDEX_REPAIR = 2664;

	public static final int WRN_DATABASE_CHECK_CANCELED = -2000;

	public static void create(String databaseName, Properties props) {
		create(databaseName, props, null);
	}

	/**
	 * Builds a fresh local factory from the URL, takes host, path, user, password and port from
	 * its parsed URL, and asks the adapter to create the database.
	 */
	public static void create(String databaseName, Properties props,
			String configFile) {
		synchronized (sync) {
			LocalPersManagerFactory pmf = new LocalPersManagerFactory();
			pmf.setConnectionURL(databaseName);
			String host, path, user, password;
			int port;
			com.midaza.rt.net.URL url = pmf.getURL();
			// The configuration file is stored under "configurationFile" in the backend properties
			// of the protocol that the URL maps to, before the adapter is made.
			if (configFile != null) {
				String protocol = AdapterFactory
						.mapBackend(url.getProtocol(), pmf.bindingSupport());
				Properties propsBackend = pmf.getBackendProperties(protocol);
				propsBackend.put("configurationFile", configFile);
			}
			host = url.getHost();
			path = url.getPath();
			user = url.getUserName();
			password = url.getPassword();
			port = url.getPort();
			// A null props is replaced by an empty Properties, so the adapter always receives a
			// non-null object.
			if (props == null)
				props = new Properties();
			DatabaseAdapter db = pmf.makeDatabaseAdapter();
			db.create(host, path, user, password, port, props);
		}
	}

	/**
	 * Each of these maintenance calls sends one fixed command with no properties through
	 * executeAdminCommand and drops its result code.
	 */
	public static void recover(PersistenceManagerFactory pmf) {
		executeAdminCommand(pmf, RECOVER, null);
	}

	public static void reorganize(PersistenceManagerFactory pmf) {
		executeAdminCommand(pmf, REORGANIZE, null);
	}

	public static void defragment(PersistenceManagerFactory pmf) {
		executeAdminCommand(pmf, DEFRAGMENT, null);
	}

	public static void reindex(PersistenceManagerFactory pmf) {
		executeAdminCommand(pmf, REINDEX, null);
	}

	public static void update(PersistenceManagerFactory pmf) {
		executeAdminCommand(pmf, UPDATE, null);
	}

	public static void delete(PersistenceManagerFactory pmf) {
		executeAdminCommand(pmf, DELETE, null);
	}

	public static void convert(PersistenceManagerFactory pmf) {
		executeAdminCommand(pmf, CONVERT, null);
	}

	public static void versionAll(PersistenceManagerFactory pmf) {
		executeAdminCommand(pmf, VERSION_ALL, null);
	}

	public static void garbageCollection(PersistenceManagerFactory pmf) {
		executeAdminCommand(pmf, GARBAGE_COLLECTION, null);
	}

	/**
	 * Only non-null, non-empty levels become properties, so check(pm, CHK_RECORD_FSM, "", null,
	 * null) sends just recordLevel=freeStore; the adapter's result code is returned.
	 */
	public static int check(PersistenceManager pm, String recordLevel,
			String objectLevel, String indexRecordLevel, String indexLevel) {
		Properties props = new Properties();
		if (recordLevel != null && recordLevel.length() != 0)
			props.put("recordLevel", recordLevel);
		if (objectLevel != null && objectLevel.length() != 0)
			props.put("objectLevel", objectLevel);
		if (indexRecordLevel != null && indexRecordLevel.length() != 0)
			props.put("indexRecordLevel", indexRecordLevel);
		if (indexLevel != null && indexLevel.length() != 0)
			props.put("indexLevel", indexLevel);
		return executeConfigCommand(pm, CHECK, props);
	}

	/**
	 * The thread count travels as a string property, so 4 becomes numThreads="4".
	 */
	public static int adjustServerThreads(PersistenceManager pm, int numThreads) {
		Properties props = new Properties();
		props.put("numThreads", Integer.toString(numThreads));
		return executeConfigCommand(pm, ADJUST_SERVER_THREADS, props);
	}

	/**
	 * Opens no persistence manager: it sets up a fresh factory with ODMG built-in types from the
	 * URL and the security descriptions. The listener, if given, is attached only around the
	 * command.
	 */
	public static void admin(String databaseName, String command,
			Properties props, Map descriptions, ProgressListener listener) {
		synchronized (sync) {
			LocalPersManagerFactory pmf = new LocalPersManagerFactory();
			pmf.setIncludeOdmgBuiltInTypes(true);
			pmf.setConnectionURL(databaseName);
			if (listener != null)
				Events.addProgressListener(pmf, listener);
			pmf.getURL();
			setSecurityDescriptions(pmf, descriptions);
			DatabaseAdapter db = pmf.makeDatabaseAdapter();
			db.admin(command, props);
			if (listener != null)
				Events.removeProgressListener(pmf, listener);
		}
	}

	/**
	 * Each key selects which description to set. Entries with other keys are skipped, and a null
	 * map does nothing. Values must be SecurityDescription, or the cast fails.
	 */
	public static void setSecurityDescriptions(PersistenceManagerFactory pmf,
			Map descriptions) {
		if (descriptions == null)
			return;
		Iterator it = descriptions.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String type = (String) entry.getKey();
			SecurityDescription desc = (SecurityDescription) entry.getValue();
			if (SecurityDescription.COMMUNICATION_DESC.equals(type)) {
				Encryption.setCommunicationDescription(pmf, desc);
			} else if (SecurityDescription.ENCRYPTION_DESC.equals(type)) {
				Encryption.setEncryptionDescription(pmf, desc);
			} else if (SecurityDescription.RECODING_DESC.equals(type)) {
				Encryption.setRecodingDescription(pmf, desc);
			}
		}
	}

	/**
	 * Picks the adapter factory by the URL protocol and has it make the adapter, rather than
	 * calling makeDatabaseAdapter as create and admin do.
	 */
	static DatabaseAdapter getDatabaseAdapter(LocalPersManagerFactory factory) {
		LocalPersManagerFactory lpmf = PersistenceManagerFactories.cast(factory);
		com.midaza.rt.net.URL url = lpmf.getURL();
		AdapterFactory adapterFactory = AdapterFactory.make(url
				.getProtocol(), factory);
		return adapterFactory.makeDatabase(lpmf);
	}

	/**
	 * Returns the adapter's result code; the cast requires a local factory.
	 */
	static int executeAdminCommand(PersistenceManagerFactory pmf,
			String command, Properties props) {
		synchronized (sync) {
			LocalPersManagerFactory lpmf = PersistenceManagerFactories.cast(pmf);
			DatabaseAdapter db = getDatabaseAdapter(lpmf);
			return db.admin(command, props);
		}
	}

	/**
	 * Also serves as a query: DatabaseMonitor passes an empty Properties and returns it, relying
	 * on configure to fill it.
	 */
	static int executeConfigCommand(PersistenceManager pm, String command,
			Properties props) {
		LocalPersistenceManager lpm = PersistenceManagers.cast(pm);
		DatabaseAdapter db = lpm.getDatabase();
		synchronized (lpm.getSyncObject()) {
			return db.configure(command, props);
		}
	}
}
