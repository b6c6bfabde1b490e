/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: one database, kept in one
 * file. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.rt.backend.poet.DatabaseNotFoundException;
import com.midaza.rt.backend.poet.LibraryException;
import com.midaza.rt.db.LookupObjectId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * A database: its state (dictionary of classes, objects by object id, counters) lives in memory
 * and in its file, which holds a magic word, the commit count and the serialized state. Every
 * change is made under a lock on the file, after reading what another process may have
 * committed, and written back at once; so a database closed in one process opens with the same
 * content in another. One Store per file and process, shared by every session on it.
 */
final class Store {

	private static final String MAGIC = "standin.engine database 1";
	private static final Map<String, Store> STORES = new HashMap<>();

	final File file;
	State state;
	/** While an external backup runs (in this process), the database refuses every change. */
	boolean externalBackup;
	/** Locks held by transactions of this process: object id to holders and their modes. */
	final Map<Long, Map<Txn, Integer>> locks = new HashMap<>();

	private Store(File file, State state) {
		this.file = file;
		this.state = state;
	}

	/** The whole content of a database. */
	static final class State implements Serializable {
		private static final long serialVersionUID = 1L;
		String dictionary;
		long created = System.currentTimeMillis();
		long commits;
		long nextOid = 1;
		/** Class id i + 1 is classes.get(i). */
		List<ClassInfo> classes = new ArrayList<>();
		TreeMap<Long, Record> objects = new TreeMap<>();
		/** Event log, users, encryption, recovery, backup, replicas, indexes: see Administration. */
		Administration admin = new Administration();
	}

	/** A class of the dictionary: its name, superclasses and the fields of its schema. */
	static final class ClassInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		String name;
		/** Names of the Java superclasses, nearest first. */
		List<String> supers = new ArrayList<>();
		/** Persistent fields, inherited ones first, and their Java types; null without a Java class. */
		String[] fieldNames;
		String[] fieldTypes;
		/** Member name to type id, as the first writer or reader declared it. */
		LinkedHashMap<String, Integer> memberTypes = new LinkedHashMap<>();

		boolean isA(String className) {
			return name.equals(className) || supers.contains(className);
		}
	}

	/** A stored object, or an embedded one: member names, their type ids and values. */
	static final class Record implements Serializable {
		private static final long serialVersionUID = 1L;
		int classId;
		long version;
		String[] names;
		int[] types;
		Object[] values;

		Object get(String name) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(name)) {
					return values[i];
				}
			}
			return null;
		}

		int type(String name) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(name)) {
					return types[i];
				}
			}
			return 0;
		}
	}

	/** A reference to a stored object. */
	static final class Ref implements Serializable {
		private static final long serialVersionUID = 1L;
		final long oid;
		final int blk;
		final int classId;

		Ref(long oid, int blk, int classId) {
			this.oid = oid;
			this.blk = blk;
			this.classId = classId;
		}

		static Ref of(int blk, int lVal, short hVal, int classId) {
			return lVal == 0 && hVal == 0 ? null : new Ref(oid(lVal, hVal), blk, classId);
		}

		/** Fills a reference array of the adapter: hVal, lVal, block id, class id. */
		void fill(int[] ref) {
			ref[0] = LookupObjectId.getHVal(oid);
			ref[1] = LookupObjectId.getLVal(oid);
			ref[2] = blk;
			ref[3] = classId;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Ref && ((Ref) o).oid == oid;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(oid);
		}
	}

	/** The contents of a blob or storage field. */
	static final class BlobValue implements Serializable {
		private static final long serialVersionUID = 1L;
		final long id;
		final byte[] data;

		BlobValue(long id, byte[] data) {
			this.id = id;
			this.data = data;
		}
	}

	static long oid(int lVal, short hVal) {
		return ((long) (hVal & 0xffff) << 32) | (lVal & 0xffffffffL);
	}

	/** Fills a reference array of the adapter from a reference, or clears it for none. */
	static void fill(Ref r, int[] ref) {
		if (r == null) {
			ref[0] = ref[1] = ref[2] = ref[3] = 0;
		} else {
			r.fill(ref);
		}
	}

	/** Creates the file of a new database. */
	static void create(String path, String dictionary) throws LibraryException {
		File file = new File(path).getAbsoluteFile();
		synchronized (STORES) {
			if (file.exists()) {
				throw new LibraryException("database '" + path + "' already exists (" + Engine.EXISTS + ")");
			}
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			State state = new State();
			state.dictionary = dictionary;
			new Store(file, state).update(s -> null);
			STORES.remove(file.getPath());
		}
	}

	/** The database of a file, read from it when it is not yet open in this process. */
	static Store open(String path) throws LibraryException {
		File file = new File(path).getAbsoluteFile();
		synchronized (STORES) {
			Store store = STORES.get(file.getPath());
			if (!file.isFile()) {
				STORES.remove(file.getPath());
				throw new DatabaseNotFoundException("database '" + path + "' not found (" + Engine.NOT_FOUND + ")",
						Engine.NOT_FOUND, null);
			}
			if (store == null) {
				store = new Store(file, null);
				store.refresh();
				STORES.put(file.getPath(), store);
			}
			return store;
		}
	}

	/** Reads what another process committed since this process last read or wrote the file. */
	synchronized void refresh() {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileLock lock = raf.getChannel().lock()) {
			readIfChanged(raf);
		} catch (IOException e) {
			throw Engine.error(Engine.NO_ACCESS, "cannot read database file " + file + ": " + e);
		}
	}

	/**
	 * Applies a change under the file lock, on the latest committed state, and writes the state
	 * back. A change that throws leaves the file as it was.
	 */
	synchronized <T> T update(Function<State, T> change) {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileLock lock = raf.getChannel().lock()) {
			readIfChanged(raf);
			if (externalBackup) {
				throw Engine.error(Engine.NO_ACCESS, "an external backup of " + file + " is running");
			}
			T result = change.apply(state);
			state.commits++;
			state.admin.modified = System.currentTimeMillis();
			raf.setLength(0);
			raf.seek(0);
			raf.write(content(state));
			Administration.mirror(this);
			return result;
		} catch (IOException e) {
			throw Engine.error(Engine.NO_ACCESS, "cannot write database file " + file + ": " + e);
		}
	}

	/** The content of a database file: the magic word, the commit count and the state. */
	static byte[] content(State state) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(MAGIC);
		out.writeLong(state.commits);
		ObjectOutputStream objects = new ObjectOutputStream(out);
		objects.writeObject(state);
		objects.flush();
		return bytes.toByteArray();
	}

	private void readIfChanged(RandomAccessFile raf) throws IOException {
		if (raf.length() == 0) {
			if (state == null) {
				throw Engine.error(Engine.NO_ACCESS, file + " is no database");
			}
			return;
		}
		raf.seek(0);
		if (!MAGIC.equals(raf.readUTF())) {
			throw Engine.error(Engine.NO_ACCESS, file + " is no database");
		}
		if (state != null && raf.readLong() == state.commits) {
			return;
		}
		byte[] content = new byte[(int) raf.length()];
		raf.seek(0);
		raf.readFully(content);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
		in.readUTF();
		in.readLong();
		try {
			state = (State) new ObjectInputStream(in).readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	private long reserved;
	private long reservedEnd;

	/**
	 * A new object (or blob) id for a session that may write; ids are taken from the file in
	 * blocks of 64.
	 */
	synchronized long allocate(Session session) {
		session.checkWritable();
		if (reserved == reservedEnd) {
			reserved = update(s -> {
				s.nextOid += 64;
				return s.nextOid - 64;
			});
			reservedEnd = reserved + 64;
		}
		return reserved++;
	}

	/**
	 * Classes that sessions open for reading only met and the dictionary lacks: class id
	 * Short.MAX_VALUE - i is unlisted.get(i). They are kept in this process and never written.
	 */
	private final List<ClassInfo> unlisted = new ArrayList<>();

	/** The class of a class id; 0 stands for java.lang.Object and has none. */
	ClassInfo classInfo(int classId) {
		if (classId > 0 && classId <= state.classes.size()) {
			return state.classes.get(classId - 1);
		}
		int i = Short.MAX_VALUE - classId;
		return i >= 0 && i < unlisted.size() ? unlisted.get(i) : null;
	}

	int classId(String name) {
		for (int i = 0; i < state.classes.size(); i++) {
			if (state.classes.get(i).name.equals(name)) {
				return i + 1;
			}
		}
		for (int i = 0; i < unlisted.size(); i++) {
			if (unlisted.get(i).name.equals(name)) {
				return Short.MAX_VALUE - i;
			}
		}
		return 0;
	}

	/**
	 * The class id of a class, which is entered in the dictionary on first use: with its
	 * superclasses and, for a persistence-capable Java class, the fields its enhancer registered.
	 * A session open for reading only writes nothing: it gets an unlisted class.
	 */
	synchronized int register(Session session, String name) {
		int id = classId(name);
		if (id != 0 && (session.readOnly || id <= state.classes.size())) {
			return id;
		}
		if (session.readOnly) {
			unlisted.add(Engine.describe(name));
			return Short.MAX_VALUE - unlisted.size() + 1;
		}
		return update(s -> {
			int known = classId(name);
			if (known != 0 && known <= s.classes.size()) {
				return known;
			}
			s.classes.add(Engine.describe(name));
			s.admin.dictionaryChanged = System.currentTimeMillis();
			return s.classes.size();
		});
	}
}
