/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.ReplicaDatabaseInfoMethods. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.rt.backend.poet.LibraryException;

/**
 * What the primary knows of a replica (see PrimaryDatabaseAdminMethods), and the replica's own
 * database.
 */
final class ReplicaDatabaseInfoMethods {

	private ReplicaDatabaseInfoMethods() {
	}

	private static Administration.Replica replica(long handle) {
		return Engine.get(handle, PrimaryDatabaseAdminMethods.ReplicaView.class).replica();
	}

	static boolean _isActive(long handle) {
		return replica(handle).active;
	}

	static boolean _isBuffering(long handle) {
		return !replica(handle).active;
	}

	static boolean _isDefaultReplica(long handle) {
		return replica(handle).qualityOfService == 1;
	}

	static String _getServerName(long handle) {
		return replica(handle).server;
	}

	static String _getPhysicalServerName(long handle) {
		return replica(handle).server;
	}

	static String _getDatabaseName(long handle) {
		return replica(handle).database;
	}

	static int _getQualityOfService(long handle) {
		return replica(handle).qualityOfService;
	}

	/** The info of the replica's own database, read from its file. */
	static long _retrieveDatabaseInfoHdl(long handle, boolean refresh) {
		try {
			long info = Engine.handle(new DatabaseInfoMethods.Info(Store.open(replica(handle).database)));
			Engine.get(handle, PrimaryDatabaseAdminMethods.ReplicaView.class).databaseInfos.add(info);
			return info;
		} catch (LibraryException e) {
			throw Engine.error(Engine.NOT_FOUND, e.getMessage());
		}
	}

	/**
	 * How many commits of the primary the replica lacks (0: it holds all); the engine's number for
	 * a missing database when its file is gone.
	 */
	static int _checkStatus(long handle) {
		PrimaryDatabaseAdminMethods.ReplicaView v = Engine.get(handle, PrimaryDatabaseAdminMethods.ReplicaView.class);
		v.replica();
		try {
			Store replica = Store.open(v.database);
			replica.refresh();
			return (int) (v.primary.state.commits - replica.state.commits);
		} catch (LibraryException e) {
			return Engine.NOT_FOUND;
		}
	}
}
