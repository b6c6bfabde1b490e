/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.PrimaryDatabaseAdminMethods. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.jdo.cluster.Constants;
import com.midaza.rt.backend.poet.LibraryException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The replicas of a primary database (Administration.replicas). A replica is a database (a path)
 * that gets the primary's content after every change while it is active (see
 * Administration.mirror): one added on an existing database or as a copy is active at once, one
 * added for primary buffering stays buffering. A replica opens for reading only. The value that
 * the public API gives for the default replica (1) is the replica's quality of service.
 */
final class PrimaryDatabaseAdminMethods {

	private PrimaryDatabaseAdminMethods() {
	}

	/** A primary database as an administration sees it, with the info handles it handed out. */
	static final class Primary {
		final Store store;
		final List<Long> replicaInfos = new ArrayList<>();
		final List<Long> databaseInfos = new ArrayList<>();

		Primary(Store store) {
			this.store = store;
		}
	}

	/** A replica, by its primary and its database, with the handles of the infos read of it. */
	static final class ReplicaView {
		final Store primary;
		final String database;
		final List<Long> databaseInfos = new ArrayList<>();

		ReplicaView(Store primary, String database) {
			this.primary = primary;
			this.database = database;
		}

		Administration.Replica replica() {
			primary.refresh();
			for (Administration.Replica r : primary.state.admin.replicas) {
				if (r.database.equals(database)) {
					return r;
				}
			}
			throw Engine.error(Engine.NO_SUCH_OBJECT, "database " + database + " is no replica of " + primary.file);
		}
	}

	private static Primary primary(long handle) {
		Primary p = Engine.get(handle, Primary.class);
		p.store.refresh();
		return p;
	}

	static long _construct(long session) {
		return Engine.handle(new Primary(Session.of(session).store));
	}

	static void _destruct(long handle) {
		Primary p = Engine.get(handle, Primary.class);
		_clearReplicaDatabaseInfo(handle);
		p.databaseInfos.forEach(Engine::release);
		Engine.release(handle);
	}

	static void _addReplica(long handle, String database, String server, int scenario, int qualityOfService)
			throws LibraryException {
		Store store = primary(handle).store;
		if (scenario == Constants.USE_EXISTING_DB) {
			Store.open(database);
		} else if (scenario == Constants.COPY_DB && new File(database).exists()) {
			throw new LibraryException("database '" + database + "' already exists (" + Engine.EXISTS + ")");
		}
		store.update(s -> {
			for (Administration.Replica r : s.admin.replicas) {
				if (r.database.equals(database)) {
					throw Engine.error(Engine.EXISTS, "database " + database + " is a replica already");
				}
			}
			Administration.Replica r = new Administration.Replica();
			r.database = database;
			r.server = server;
			r.qualityOfService = qualityOfService;
			r.active = scenario == Constants.USE_EXISTING_DB || scenario == Constants.COPY_DB;
			s.admin.replicas.add(r);
			s.admin.log(com.midaza.jdo.admin.Constants.REPLICATION_EVENTS, Administration.INFO, 0,
					"replica " + database + " on " + server + " added");
			return null;
		});
	}

	static short _getNumberOfReplica(long handle) {
		return (short) primary(handle).store.state.admin.replicas.size();
	}

	static long _getReplicaDatabaseInfoHdl(long handle, short number) {
		Primary p = primary(handle);
		long info = Engine.handle(new ReplicaView(p.store, p.store.state.admin.replicas.get(number).database));
		p.replicaInfos.add(info);
		return info;
	}

	static void _clearReplicaDatabaseInfo(long handle) {
		Primary p = Engine.get(handle, Primary.class);
		for (long info : p.replicaInfos) {
			Engine.get(info, ReplicaView.class).databaseInfos.forEach(Engine::release);
			Engine.release(info);
		}
		p.replicaInfos.clear();
	}

	/** The replica stops getting the primary's changes; its database stays as it is. */
	static void _removeReplica(long handle, long info, boolean waitForCommit) throws LibraryException {
		ReplicaView v = Engine.get(info, ReplicaView.class);
		v.replica();
		primary(handle).store.update(s -> {
			s.admin.replicas.removeIf(r -> r.database.equals(v.database));
			s.admin.log(com.midaza.jdo.admin.Constants.REPLICATION_EVENTS, Administration.INFO, 0,
					"replica " + v.database + " removed");
			return null;
		});
	}

	static long _retrieveDatabaseInfoHdl(long handle) {
		Primary p = primary(handle);
		long info = Engine.handle(new DatabaseInfoMethods.Info(p.store));
		p.databaseInfos.add(info);
		return info;
	}
}
