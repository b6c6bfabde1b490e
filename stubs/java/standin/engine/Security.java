/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: user logins and security
 * descriptions. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.rt.backend.poet.DatabaseLoginCallback;
import com.midaza.rt.backend.poet.DatabaseLoginInfo;

/**
 * Logins and encryption descriptions are checked against what the database keeps
 * (Administration). A database with user authorization on is opened only with a user's login:
 * the administrator's or that of a user with the default rights. An encrypted database is opened
 * only with its encryption description (same module, type and key); the stand-in does not
 * encrypt the file itself.
 */
final class Security {

	/** Slots of the adapter's security handle array. */
	static final int ENCRYPTION = 1;
	static final int RECODING = 2;

	private Security() {
	}

	/** A security description, as its handle stands for it. */
	static final class Description {
		final String id;

		Description(String module, String type, byte[] key) {
			id = module + "/" + type + "/" + Administration.digest(key);
		}
	}

	/** The description in a slot of a security array, or null. */
	static String description(long[] security, int slot) {
		long handle = security == null || security.length <= slot ? 0 : security[slot];
		return handle == 0 ? null : Engine.get(handle, Description.class).id;
	}

	static void checkEncryption(Store store, long[] security) {
		String encryption = store.state.admin.encryption;
		if (encryption != null && !encryption.equals(description(security, ENCRYPTION))) {
			throw Engine.error(Engine.NO_ACCESS, "database " + store.file + " is encrypted: its encryption "
					+ "description is missing or wrong");
		}
	}

	/**
	 * The user of a login, checked when the database has user authorization on; without it, the
	 * user the program runs as.
	 */
	static String login(Store store, DatabaseLoginCallback login) {
		Administration admin = store.state.admin;
		if (admin.administrator == null) {
			return System.getProperty("user.name");
		}
		DatabaseLoginInfo info = login == null ? null : login.getDatabaseLoginInfo();
		if (info == null || info.getUserName() == null) {
			throw Engine.error(Engine.NO_ACCESS, "database " + store.file + " needs a user's login");
		}
		checkPassword(admin, info.getUserName(), info.getPassword());
		return info.getUserName();
	}

	static void checkPassword(Administration admin, String user, String password) {
		String known = admin.passwords.getOrDefault(user, Administration.digest(""));
		if (!known.equals(Administration.digest(password))) {
			throw Engine.error(Engine.NO_ACCESS, "wrong password for user " + user);
		}
	}

	/** Administration utilities on a database with user authorization need the administrator. */
	static void checkAdministrator(Store store, DatabaseLoginCallback login) {
		String user = login(store, login);
		String administrator = store.state.admin.administrator;
		if (administrator != null && !administrator.equals(user)) {
			throw Engine.error(Engine.NO_ACCESS, "user " + user + " is not the administrator of " + store.file);
		}
	}
}
