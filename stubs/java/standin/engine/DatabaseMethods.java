/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.DatabaseMethods that create, open, close and administer databases.
 * It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.jdo.admin.Constants;
import com.midaza.rt.backend.poet.DatabaseLoginCallback;
import com.midaza.rt.backend.poet.DatabaseLoginInfo;
import com.midaza.rt.backend.poet.LibraryException;
import com.midaza.rt.backend.poet.ProgressCallback;

import java.util.Arrays;

/**
 * A database is the file at the path part of the database URL, a relative path being taken from
 * the working directory; the server part of the URL names the server whose client the session is
 * (see Client), all servers running in this process.
 */
final class DatabaseMethods {

	/** The open mode the adapter passes for a read-only factory. */
	private static final int OPEN_READ_ONLY = 1;

	private DatabaseMethods() {
	}

	static boolean _initPoetDone() {
		return true;
	}

	static void _create(String server, String dictionary, DatabaseLoginCallback login, int port,
			String databaseServer, String database, short location, boolean oneFile, String[] keys, int nKeys,
			String[] values, int nValues) throws LibraryException {
		Store.create(database, dictionary);
	}

	/**
	 * Opens with the database's encryption description and, under user authorization, a user's
	 * login: the administrator has every right, other users the default rights (without the read
	 * right they are refused, without the write right the database opens for reading only). A
	 * replica opens for reading only.
	 */
	static long _open(String server, String database, int mode, int language, DatabaseLoginCallback login,
			long[] security, String[] keys, int nKeys, String[] values, int nValues) throws LibraryException {
		Store store = Store.open(database);
		store.refresh();
		Administration admin = store.state.admin;
		Security.checkEncryption(store, security);
		String user = Security.login(store, login);
		boolean all = admin.administrator == null || admin.administrator.equals(user);
		if (!all && !admin.mayRead) {
			throw Engine.error(Engine.NO_ACCESS, "user " + user + " may not read " + database);
		}
		Session session = new Session(store, database,
				mode == OPEN_READ_ONLY || admin.replicaOf != null || !all && !admin.mayWrite);
		Client.connect(session, server, user, all || admin.mayDelete);
		return Engine.handle(session);
	}

	static void _close(long session) {
		if (session != 0) {
			Client.close(Engine.find(session, Session.class));
			Engine.release(session);
		}
	}

	static long _createEncryptionDescHdl(String module, String type, byte[] key, String[] keys, int nKeys,
			String[] values, int nValues) {
		return Engine.handle(new Security.Description(module, type, key));
	}

	static void _deleteEncryptionDescHdl(long handle) {
		Engine.release(handle);
	}

	// ---- administration utilities on a database by its name (see Utilities) ----

	static void _recover(String server, String database, DatabaseLoginCallback login, ProgressCallback progress,
			long[] security, String[] keys, int nKeys, String[] values, int nValues) throws LibraryException {
		Utilities.run("recover", database, login, progress, security, s -> {
		});
	}

	static void _reorganize(String server, String database, DatabaseLoginCallback login, ProgressCallback progress,
			long[] security, String[] keys, int nKeys, String[] values, int nValues) throws LibraryException {
		Utilities.run("reorganize", database, login, progress, security, s -> {
		});
	}

	static void _defragment(String server, String database, DatabaseLoginCallback login,
			ProgressCallback progress, long[] security, String[] keys, int nKeys, String[] values, int nValues)
			throws LibraryException {
		Utilities.run("defragment", database, login, progress, security, s -> {
		});
	}

	static void _reindex(String server, String database, DatabaseLoginCallback login, ProgressCallback progress,
			long[] security, String[] keys, int nKeys, String[] values, int nValues) throws LibraryException {
		Utilities.run("reindex", database, login, progress, security, Utilities::reindex);
	}

	static void _update(String server, String database, DatabaseLoginCallback login, ProgressCallback progress,
			long[] security, String[] keys, int nKeys, String[] values, int nValues) throws LibraryException {
		Utilities.run("update", database, login, progress, security, Utilities::update);
	}

	static void _versionAll(String server, String database, DatabaseLoginCallback login,
			ProgressCallback progress, long[] security, String[] keys, int nKeys, String[] values, int nValues)
			throws LibraryException {
		Utilities.run("versionAll", database, login, progress, security, s -> {
		});
	}

	static void _convert(String server, String database, DatabaseLoginCallback login, ProgressCallback progress,
			long[] security, String[] keys, int nKeys, String[] values, int nValues) throws LibraryException {
		Utilities.run("convert", database, login, progress, security, s -> {
		});
	}

	static void _gc(String server, String database, DatabaseLoginCallback login, String[] keys, int nKeys,
			String[] values, int nValues) throws LibraryException {
		Utilities.run("garbageCollection", database, login, null, null, s -> {
		});
	}

	static void _delete(String server, String database, DatabaseLoginCallback login, String[] keys, int nKeys,
			String[] values, int nValues) throws LibraryException {
		Utilities.delete(database, login);
	}

	/** Encrypts with the recoding description (slot 2 of the security handles); none decrypts. */
	static void _databaseRecoding(String server, String database, DatabaseLoginCallback login,
			ProgressCallback progress, long[] security, String[] keys, int nKeys, String[] values, int nValues,
			String[] names, int nNames, String[] settings, int nSettings) throws LibraryException {
		String recoding = Security.description(security, Security.RECODING);
		Utilities.run("recoding", database, login, progress, security, s -> s.admin.encryption = recoding);
	}

	/** The backup is the database at the location of the properties ("location"). */
	static void _restoreBackup(String server, String database, DatabaseLoginCallback login,
			ProgressCallback progress, long[] security, String[] keys, int nKeys, String[] values, int nValues,
			String[] names, int nNames, String[] settings, int nSettings) throws LibraryException {
		Utilities.restore(database, setting(names, settings, nNames, "location"), login, progress, security);
	}

	/**
	 * Turns user authorization on (authorization=enable): the login's user, or the user the
	 * program runs as, becomes the administrator with the password admPassword; every other user
	 * gets the default rights defReadable, defWritable and defDeletable.
	 */
	static void _userAuthorization(String server, String database, DatabaseLoginCallback login, long[] security,
			String[] keys, int nKeys, String[] values, int nValues, String[] names, int nNames, String[] settings,
			int nSettings) throws LibraryException {
		Store store = Utilities.open(database, login, security);
		DatabaseLoginInfo info = store.state.admin.administrator != null || login == null ? null
				: login.getDatabaseLoginInfo();
		String administrator = store.state.admin.administrator != null ? store.state.admin.administrator
				: info != null ? info.getUserName() : System.getProperty("user.name");
		store.update(s -> {
			Administration a = s.admin;
			a.administrator = administrator;
			a.passwords.put(administrator, Administration.digest(setting(names, settings, nNames, "admPassword")));
			a.mayRead = "true".equals(setting(names, settings, nNames, "defReadable"));
			a.mayWrite = "true".equals(setting(names, settings, nNames, "defWritable"));
			a.mayDelete = "true".equals(setting(names, settings, nNames, "defDeletable"));
			a.log(Constants.ADMINISTRATION_EVENTS, Administration.INFO, 0, "user authorization enabled, administrator "
					+ administrator);
			return null;
		});
	}

	private static String setting(String[] names, String[] values, int n, String name) {
		for (int i = 0; i < n; i++) {
			if (name.equals(names[i])) {
				return values[i];
			}
		}
		return null;
	}

	// ---- commands on an open database ----

	static void _checkConnection(long session) {
		Session.of(session);
	}

	/** A user changes a password by giving the one it has (a user without one has the empty one). */
	static void _changeUserPassword(long session, String user, String oldPassword, String newPassword) {
		Store store = Session.of(session).store;
		store.update(s -> {
			if (s.admin.administrator == null) {
				throw Engine.error(Engine.NO_ACCESS, "database " + store.file + " has no user authorization");
			}
			Security.checkPassword(s.admin, user, oldPassword);
			s.admin.passwords.put(user, Administration.digest(newPassword));
			s.admin.log(Constants.ADMINISTRATION_EVENTS, Administration.INFO, 0, "password of user " + user + " changed");
			return null;
		});
	}

	static void _adjustServerThreads(long session, int threads) {
		Client.of(Session.of(session)).requestedThreads = threads;
	}

	/**
	 * Checks the database: with an index level, every index must be in the state ok, else the
	 * answer is the warning that the database needs reindexing (2663). The result goes into the
	 * event log; progress goes to the session's progress callbacks.
	 */
	static int _databaseCheck(long session, String[] names, int nNames, String[] values, int nValues)
			throws LibraryException {
		Session s = Session.of(session);
		s.store.refresh();
		Utilities.report(Client.of(s).progress, s.store.state.objects.size());
		int result = s.store.update(state -> {
			int warning = 0;
			for (Administration.Index index : state.admin.indexes.values()) {
				if (index.state != 0 && setting(names, values, nNames, "indexLevel") != null) {
					warning = NEEDS_REINDEX;
					state.admin.log(Constants.DATA_CORRUPTION_EVENTS, Administration.WARNING, warning, "index "
							+ index.members + " of " + index.className + " is " + Administration.INDEX_STATES.get(
									index.state));
				}
			}
			if (warning == 0) {
				state.admin.log(Constants.ADMINISTRATION_EVENTS, Administration.INFO, 0, "check found no problem");
			}
			return warning;
		});
		Utilities.finish(Client.of(s).progress);
		return result;
	}

	/** DatabaseAdministration.WRN_DATABASE_NEEDS_REINDEX. */
	private static final int NEEDS_REINDEX = 2663;

	// ---- backup and recovery ----

	/**
	 * The incremental backup is a database at the location: it gets the database's content now
	 * and after every change until the backup ends (see Administration.mirror).
	 */
	static void _beginIncrementalBackup(long session, String location) throws LibraryException {
		Store store = Session.of(session).store;
		Utilities.report(Client.of(Session.of(session)).progress, store.state.objects.size());
		store.update(s -> {
			if (s.admin.backup != null) {
				throw Engine.error(Engine.EXISTS, "an incremental backup of " + store.file + " runs already");
			}
			s.admin.backup = location;
			s.admin.log(Constants.ADMINISTRATION_EVENTS, Administration.INFO, 0, "incremental backup to " + location);
			return null;
		});
	}

	static void _endIncrementalBackup(long session) {
		Session.of(session).store.update(s -> {
			s.admin.backup = null;
			s.admin.log(Constants.ADMINISTRATION_EVENTS, Administration.INFO, 0, "incremental backup ended");
			return null;
		});
	}

	static boolean _isIncrementalBackupRunning(long session) {
		Store store = Session.of(session).store;
		store.refresh();
		return store.state.admin.backup != null;
	}

	/** During an external backup the database refuses every change, so its file can be copied. */
	static int _beginExternalBackupWithSwitchBackup(long session, String[] names, int nNames, String[] values,
			int nValues) {
		Store store = Session.of(session).store;
		store.update(s -> {
			s.admin.log(Constants.ADMINISTRATION_EVENTS, Administration.INFO, 0, "external backup begun");
			return null;
		});
		store.externalBackup = true;
		return 0;
	}

	static void _endExternalBackup(long session) {
		Store store = Session.of(session).store;
		store.externalBackup = false;
		store.update(s -> {
			s.admin.log(Constants.ADMINISTRATION_EVENTS, Administration.INFO, 0, "external backup ended");
			return null;
		});
	}

	static boolean _isExternalBackupRunning(long session) {
		return Session.of(session).store.externalBackup;
	}

	static void _enableRecovery(long session) {
		recovery(session, true);
	}

	static void _disableRecovery(long session) {
		recovery(session, false);
	}

	private static void recovery(long session, boolean on) {
		Session.of(session).store.update(s -> {
			s.admin.recovery = on;
			s.admin.log(Constants.ADMINISTRATION_EVENTS, Administration.INFO, 0, "recovery " + (on ? "enabled" : "disabled"));
			return null;
		});
	}

	static void _forceNoRecovery(String server, String database, DatabaseLoginCallback login, long[] security,
			String[] keys, int nKeys, String[] values, int nValues) throws LibraryException {
		Utilities.run("forceNoRecovery", database, login, null, security, s -> {
			s.admin.recovery = false;
			s.admin.recoverySettings.clear();
		});
	}

	/** Recovery settings are taken only while recovery is enabled. */
	static void _configureRecovery(long session, String[] names, int nNames, String[] values, int nValues) {
		Session.of(session).store.update(s -> {
			if (s.admin.recovery) {
				for (int i = 0; i < nNames; i++) {
					s.admin.recoverySettings.setProperty(names[i], values[i]);
				}
			}
			return null;
		});
	}

	/** The recovery settings, those never set as 0, false or empty. */
	static int _recoveryState(long session, String[] names, int nNames, String[] values, int nValues) {
		Store store = Session.of(session).store;
		store.refresh();
		String[] keys = { "initSize", "maxSize", "path", "transactionThreshold", "includeUserTransactions",
				"memoryThreshold" };
		for (int i = 0; i < keys.length; i++) {
			names[i] = keys[i];
			values[i] = store.state.admin.recoverySettings.getProperty(keys[i],
					i == 2 ? "" : i == 4 ? "false" : "0");
		}
		return keys.length;
	}

	// ---- what a monitor reads of an open database ----

	/** The dictionary lives in the database's file; its handle stands for the session. */
	static final class Dictionary {
		final Session session;

		Dictionary(Session session) {
			this.session = session;
		}
	}

	static long _getDictionary(long session) {
		Client c = Client.of(Session.of(session));
		if (c.dictionary == 0) {
			c.dictionary = Engine.handle(new Dictionary(c.session));
		}
		return c.dictionary;
	}

	private static Session sessionOf(long handle) {
		Object o = Engine.find(handle, Object.class);
		return o instanceof Dictionary ? ((Dictionary) o).session : Session.of(handle);
	}

	/**
	 * LogicalName, PhysicalName, ServerName, DbVersion, NumClients, OpenMode, PhysicalServerName
	 * of the database, or of its dictionary (whose logical name is the dictionary's).
	 */
	static String _databaseProperty(long handle, int property) {
		Session s = sessionOf(handle);
		s.store.refresh();
		Client c = Client.of(s);
		switch (property) {
		case 0:
			return handle == c.dictionary ? s.store.state.dictionary : s.name;
		case 1:
			return s.store.file.getPath();
		case 2:
		case 6:
			return c.server;
		case 3:
			return "1";
		case 4:
			return Integer.toString(Client.of(s.store).size());
		case 5:
			return s.readOnly ? "read" : "readWrite";
		default:
			throw Engine.error(Engine.NO_SUCH_OBJECT, "no database property " + property);
		}
	}

	static void _getCreationTime(long handle, int[] date) {
		Administration.date(sessionOf(handle).store.state.created, date);
	}

	static void _getDictModificationTime(long handle, int[] date) {
		Administration.date(sessionOf(handle).store.state.admin.dictionaryChanged, date);
	}

	/** Clusters of the file in which the stand-in keeps a database. */
	private static final int CLUSTER = 4096;

	/**
	 * Two blocks of eight: the data file (version, cluster size, clusters, used, free, length low
	 * and high word, free store map version), then the index file, which the stand-in does not
	 * have (zeros).
	 */
	static void _getFileInfo(long handle, int[] info) {
		long length = sessionOf(handle).store.file.length();
		int clusters = (int) ((length + CLUSTER - 1) / CLUSTER);
		int[] data = { 1, CLUSTER, clusters, clusters, 0, (int) length, (int) (length >>> 32), 1 };
		Arrays.fill(info, 0);
		System.arraycopy(data, 0, info, 0, data.length);
	}

	/**
	 * FSM records and clusters (none), user records (the objects), segmented records (none), user
	 * clusters, free regions, mergeable free regions and counted free clusters (none).
	 */
	static void _getFileInfoExtended(long handle, int[] info) {
		Store store = sessionOf(handle).store;
		store.refresh();
		Arrays.fill(info, 0);
		info[2] = store.state.objects.size();
		info[4] = (int) ((store.file.length() + CLUSTER - 1) / CLUSTER);
	}

	// ---- reconnect ----

	static void _setReconnectServer(long session, String server) {
		Client.of(Session.of(session)).reconnectServer = server;
	}

	static String _getReconnectServer(long session) {
		return Client.of(Session.of(session)).reconnectServer;
	}
}
