/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.ReconnectMethods. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.rt.backend.poet.DatabaseLoginCallback;
import com.midaza.rt.backend.poet.LibraryException;

/**
 * Reconnects a session whose connection was lost (Client.kill) or moves it to another server:
 * the transactions' locks are taken again, the login is checked again, then the session's handles
 * work again.
 */
final class ReconnectMethods {

	private ReconnectMethods() {
	}

	/** A reconnect's handle stands for the session, also while its connection is lost. */
	static long _construct(long session) {
		return Engine.handle(Engine.find(session, Session.class));
	}

	static void _destruct(long reconnect) {
		Engine.release(reconnect);
	}

	/** Takes the locks of a transaction again in a mode (0: none to take). */
	static void _restoreLocks(int mode, int[] blks, int[] lVals, short[] hVals, int[] classIds, long session,
			long txn, long reconnect) {
		if (mode != 0) {
			Txn t = Engine.find(txn, Txn.class);
			for (int i = 0; i < lVals.length; i++) {
				t.lock(Store.oid(lVals[i], hVals[i]), classIds[i], mode);
			}
		}
	}

	static void _doReconnect(String server, boolean restoreWatches, DatabaseLoginCallback login, long reconnect)
			throws LibraryException {
		Session s = Engine.get(reconnect, Session.class);
		Client c = Client.of(s);
		if (!Security.login(s.store, login).equals(c.user)) {
			throw Engine.error(Engine.NO_ACCESS, "the login is not that of user " + c.user);
		}
		c.reconnect(server);
	}
}
