/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.DatabaseMethods that create, open and close databases. It grants no
 * licence of any kind.
 */
package standin.engine;

import com.midaza.rt.backend.poet.DatabaseLoginCallback;
import com.midaza.rt.backend.poet.LibraryException;

import java.util.Calendar;

/**
 * A database is the file at the path of its URL (fastobjects://LOCAL/target/db keeps it in
 * target/db, relative to the working directory); the server part of the URL is not used.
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

	static long _open(String server, String database, int mode, int language, DatabaseLoginCallback login,
			long[] security, String[] keys, int nKeys, String[] values, int nValues) throws LibraryException {
		return Engine.handle(new Session(Store.open(database), database, mode == OPEN_READ_ONLY));
	}

	static void _close(long session) {
		if (session != 0) {
			Session.of(session);
			Engine.release(session);
		}
	}

	/** No security description is ever made, so there is none to delete. */
	static void _deleteEncryptionDescHdl(long handle) {
	}

	/** The time the database was created: year, month, day, hour, minute, second. */
	static void _getCreationTime(long session, int[] date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Session.of(session).store.state.created);
		int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
		for (int i = 0; i < fields.length; i++) {
			date[i] = c.get(fields[i]) + (i == 1 ? 1 : 0);
		}
	}
}
