/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: what a database keeps for its
 * administration. It grants no licence of any kind.
 */
package standin.engine;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The administration part of a database (Store.State.admin), kept in its file with the rest: its
 * event log, user authorization, encryption description, recovery settings, the location of its
 * incremental backup, its replicas, the indexes used so far and its times and counters. The
 * incremental backup and the active replicas are mirrors: after every change the database's
 * content is written to them as well.
 */
final class Administration implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Event levels; the event groups are those of com.midaza.jdo.admin.Constants (*_EVENTS). */
	static final int INFO = 0;
	static final int WARNING = 1;

	/** Index states by number, as DatabaseIndexInfo names them. */
	static final List<String> INDEX_STATES = List.of("ok", "update", "updating", "deferred", "constructing",
			"paused", "disabled", "defect", "destruct", "rebuild", "unknown");

	/** One entry of the event log. */
	static final class Event implements Serializable {
		private static final long serialVersionUID = 1L;
		int group;
		int id;
		int level;
		int code;
		String text;
	}

	/** An index: its class, its members (the name it was used by) and its state. */
	static final class Index implements Serializable {
		private static final long serialVersionUID = 1L;
		String className;
		String members;
		boolean unique;
		int state;
	}

	/** A replica: its database (a path), its server and how it was added. */
	static final class Replica implements Serializable {
		private static final long serialVersionUID = 1L;
		String database;
		String server;
		int qualityOfService;
		boolean active;
	}

	List<Event> events = new ArrayList<>();
	/** The administrator's name while user authorization is on; null while it is off. */
	String administrator;
	/** Digests of the users' passwords; a user without one has the empty password. */
	Map<String, String> passwords = new HashMap<>();
	/** The rights of every user but the administrator. */
	boolean mayRead;
	boolean mayWrite;
	boolean mayDelete;
	/** Module, type and key digest of the encryption description; null when not encrypted. */
	String encryption;
	boolean recovery;
	Properties recoverySettings = new Properties();
	/** Where the incremental backup goes while one runs. */
	String backup;
	List<Replica> replicas = new ArrayList<>();
	/** The primary database of a replica. */
	String replicaOf;
	Map<String, Index> indexes = new LinkedHashMap<>();
	long modified = System.currentTimeMillis();
	long dictionaryChanged = modified;
	/** Objects written or deleted by committed transactions. */
	long operations;

	void log(int group, int level, int code, String text) {
		Event e = new Event();
		e.group = group;
		e.id = events.size() + 1;
		e.level = level;
		e.code = code;
		e.text = text;
		events.add(e);
	}

	/** Enters an index in the dictionary when a key search uses it for the first time. */
	static void indexUsed(Store store, String className, String members, boolean unique) {
		String key = className + ":" + members;
		if (!store.state.admin.indexes.containsKey(key)) {
			store.update(s -> {
				Index index = new Index();
				index.className = className;
				index.members = members;
				index.unique = unique;
				return s.admin.indexes.putIfAbsent(key, index);
			});
		}
	}

	/** Writes the database's content to its incremental backup and to its active replicas. */
	static void mirror(Store store) throws IOException {
		Store.State state = store.state;
		Administration own = state.admin;
		if (own.backup != null) {
			write(store, own.backup, copy(state, null));
		}
		for (Replica r : own.replicas) {
			if (r.active) {
				write(store, r.database, copy(state, store.file.getPath()));
			}
		}
	}

	/** The content of a mirror: the database without its backup and replicas. */
	private static byte[] copy(Store.State state, String replicaOf) throws IOException {
		Administration own = state.admin;
		try {
			Administration mirror = (Administration) own.clone();
			mirror.backup = null;
			mirror.replicas = new ArrayList<>();
			mirror.replicaOf = replicaOf;
			state.admin = mirror;
			return Store.content(state);
		} catch (CloneNotSupportedException e) {
			throw new IOException(e);
		} finally {
			state.admin = own;
		}
	}

	private static void write(Store store, String path, byte[] content) throws IOException {
		File file = new File(path).getAbsoluteFile();
		if (file.equals(store.file)) {
			return;
		}
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileLock lock = raf.getChannel().lock()) {
			raf.setLength(0);
			raf.write(content);
		}
	}

	/** A time as the adapter reads dates: year, month (from 1), day, hours, minutes, seconds. */
	static void date(long millis, int[] date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		date[0] = c.get(Calendar.YEAR);
		date[1] = c.get(Calendar.MONTH) + 1;
		date[2] = c.get(Calendar.DAY_OF_MONTH);
		date[3] = c.get(Calendar.HOUR_OF_DAY);
		date[4] = c.get(Calendar.MINUTE);
		date[5] = c.get(Calendar.SECOND);
	}

	/** A password or key is kept as its SHA-256 digest. */
	static String digest(byte[] secret) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(secret == null ? new byte[0] : secret)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String digest(String secret) {
		return digest(secret == null ? null : secret.getBytes(StandardCharsets.UTF_8));
	}
}
