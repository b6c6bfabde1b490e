/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: a transaction. It grants no
 * licence of any kind.
 */
package standin.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A transaction of a session. What it writes and deletes stays its own until commit, which
 * applies it to the database in one step; abort forgets it. It sees its own changes over the
 * committed objects. Locks are held in the Store, per object and transaction, until commit or
 * abort; a lock that conflicts with another transaction's is not granted. An optimistic
 * transaction takes no read locks and fails with an optimistic error where an object changed
 * after it read it.
 */
final class Txn {

	/** Lock modes of the adapter (POETTransaction.LK_*). */
	static final int READ_V_DELETE = 1142;
	static final int WRITE_V_WRITE = 4116;
	static final int DELETE_V_WRITE = 8196;
	static final int DELETE_V_READ = 16384;

	final Session session;
	final int lockOnRead;
	final boolean optimistic;
	long startStamp;
	private final Map<Long, Store.Record> written = new LinkedHashMap<>();
	private final Set<Long> deleted = new HashSet<>();
	/** Version of each committed object when this transaction first read it. */
	private final Map<Long, Long> seen = new HashMap<>();
	/** Version each changed object must still have at commit; 0 for a new object. */
	private final Map<Long, Long> bases = new HashMap<>();

	Txn(Session session, int lockOnRead, boolean optimistic) {
		this.session = session;
		this.lockOnRead = lockOnRead;
		this.optimistic = optimistic;
	}

	static Txn of(long handle) {
		return Engine.get(handle, Txn.class);
	}

	Store store() {
		return session.store;
	}

	private Store.Record committed(long oid) {
		return store().state.objects.get(oid);
	}

	/** The object as this transaction sees it, or null. */
	Store.Record visible(long oid) {
		if (deleted.contains(oid)) {
			return null;
		}
		Store.Record r = written.get(oid);
		return r != null ? r : committed(oid);
	}

	/** An object read by a reader, locked when the transaction locks on read. */
	Store.Record read(long oid, int classId) {
		Store.Record r = visible(oid);
		if (r == null) {
			throw Engine.error(Engine.NO_SUCH_OBJECT, "object does not exist", oid, classId);
		}
		if (lockOnRead != 0 && !optimistic) {
			lock(oid, classId, lockOnRead);
		}
		Store.Record c = committed(oid);
		if (c != null) {
			seen.putIfAbsent(oid, c.version);
		}
		return r;
	}

	/** Checks that an object may be changed, and notes the version the change rests on. */
	private void change(long oid, int classId, int lockMode) {
		session.checkWritable();
		lock(oid, classId, lockMode);
		if (bases.containsKey(oid)) {
			return;
		}
		Store.Record c = committed(oid);
		Long read = seen.get(oid);
		if (c == null) {
			throw Engine.error(optimistic ? Engine.OPTIMISTIC : Engine.NO_SUCH_OBJECT,
					"object was deleted", oid, classId);
		}
		if (optimistic && read != null && read != c.version) {
			throw Engine.error(Engine.OPTIMISTIC, "object was changed by another transaction", oid, classId);
		}
		bases.put(oid, c.version);
	}

	void insert(long oid) {
		session.checkWritable();
		bases.putIfAbsent(oid, 0L);
	}

	void update(long oid, int classId) {
		change(oid, classId, WRITE_V_WRITE);
	}

	void write(long oid, Store.Record record) {
		written.put(oid, record);
		deleted.remove(oid);
	}

	void delete(long oid, int classId) {
		if (visible(oid) == null) {
			throw Engine.error(Engine.NO_SUCH_OBJECT, "object does not exist", oid, classId);
		}
		change(oid, classId, DELETE_V_WRITE);
		written.remove(oid);
		deleted.add(oid);
	}

	/** Fails when an object this transaction read has changed since. */
	void verifyRead(long oid) {
		Long read = seen.get(oid);
		Store.Record c = committed(oid);
		if (read != null && (c == null || c.version != read)) {
			throw Engine.error(Engine.OPTIMISTIC, "object was changed by another transaction", oid,
					c == null ? 0 : c.classId);
		}
	}

	/** Applies the changes to the database; a checkpoint keeps the locks. */
	void commit(boolean keepLocks) {
		if (!written.isEmpty() || !deleted.isEmpty()) {
			store().update(s -> {
				for (Map.Entry<Long, Long> base : bases.entrySet()) {
					Store.Record current = s.objects.get(base.getKey());
					if ((current == null ? 0 : current.version) != base.getValue()) {
						throw Engine.error(base.getValue() == 0 ? Engine.DUPLICATE_KEY : Engine.OPTIMISTIC,
								"object was changed by another process", base.getKey(), 0);
					}
				}
				for (Map.Entry<Long, Store.Record> w : written.entrySet()) {
					w.getValue().version = s.commits + 1;
					s.objects.put(w.getKey(), w.getValue());
				}
				s.objects.keySet().removeAll(deleted);
				s.admin.operations += written.size() + deleted.size();
				return null;
			});
		}
		forget();
		if (!keepLocks) {
			unlockAll();
		}
	}

	void abort() {
		forget();
		unlockAll();
	}

	private void forget() {
		written.clear();
		deleted.clear();
		seen.clear();
		bases.clear();
	}

	/** The objects of a class (all objects for null), in object id order. */
	List<Store.Ref> extent(String className, boolean subclasses) {
		TreeSet<Long> oids = new TreeSet<>(store().state.objects.keySet());
		oids.addAll(written.keySet());
		oids.removeAll(deleted);
		List<Store.Ref> refs = new ArrayList<>();
		for (long oid : oids) {
			Store.Record r = visible(oid);
			Store.ClassInfo info = store().classInfo(r.classId);
			if (className == null || info != null
					&& (subclasses ? info.isA(className) : info.name.equals(className))) {
				refs.add(new Store.Ref(oid, 0, r.classId));
			}
		}
		return refs;
	}

	void lock(long oid, int classId, int mode) {
		synchronized (store().locks) {
			Map<Txn, Integer> holders = store().locks.computeIfAbsent(oid, k -> new HashMap<>());
			for (Map.Entry<Txn, Integer> held : holders.entrySet()) {
				if (held.getKey() != this && conflict(mode, held.getValue())) {
					throw Engine.error(Engine.LOCK, "lock not granted", oid, classId);
				}
			}
			holders.merge(this, mode, Math::max);
		}
	}

	void unlock(long oid) {
		synchronized (store().locks) {
			Map<Txn, Integer> holders = store().locks.get(oid);
			if (holders != null) {
				holders.remove(this);
			}
		}
	}

	private void unlockAll() {
		synchronized (store().locks) {
			for (Iterator<Map<Txn, Integer>> it = store().locks.values().iterator(); it.hasNext();) {
				Map<Txn, Integer> holders = it.next();
				holders.remove(this);
				if (holders.isEmpty()) {
					it.remove();
				}
			}
		}
	}

	/**
	 * A mode is what the holder does (read, write, delete) against what it keeps others from
	 * doing: readVWrite reads and keeps others from writing, deleteVRead and exclusive keep
	 * others even from reading.
	 */
	private static boolean conflict(int a, int b) {
		return action(a) >= blocked(b) || action(b) >= blocked(a);
	}

	private static int action(int mode) {
		return mode >= DELETE_V_WRITE ? 3 : mode >= WRITE_V_WRITE ? 2 : 1;
	}

	private static int blocked(int mode) {
		return mode == READ_V_DELETE ? 3 : mode >= DELETE_V_READ ? 1 : 2;
	}
}
