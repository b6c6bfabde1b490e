/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: an open database. It grants
 * no licence of any kind.
 */
package standin.engine;

/**
 * A database as one client opened it (a session handle): opened read-only, it refuses every
 * change.
 */
final class Session {

	final Store store;
	final String name;
	final boolean readOnly;

	Session(Store store, String name, boolean readOnly) {
		this.store = store;
		this.name = name;
		this.readOnly = readOnly;
	}

	static Session of(long handle) {
		return Engine.get(handle, Session.class);
	}

	void checkWritable() {
		if (readOnly) {
			throw Engine.error(Engine.NO_ACCESS, "database " + name + " is open for reading only");
		}
	}
}
