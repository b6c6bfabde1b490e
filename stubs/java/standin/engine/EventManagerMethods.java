/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the progress calls of
 * com.midaza.rt.backend.poet.EventManagerMethods. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.rt.backend.poet.ProgressCallback;

/**
 * Progress callbacks registered for an open database get the progress of its long operations
 * (check, the start of an incremental backup).
 */
final class EventManagerMethods {

	private EventManagerMethods() {
	}

	static final class Registration {
		final Client client;
		final ProgressCallback callback;

		Registration(Client client, ProgressCallback callback) {
			this.client = client;
			this.callback = callback;
		}
	}

	static long _progress(ProgressCallback callback, long session, long txn) {
		Client c = Client.of(Session.of(session));
		c.progress.add(callback);
		return Engine.handle(new Registration(c, callback));
	}

	static void _unprogress(long registration) {
		Registration r = Engine.get(registration, Registration.class);
		r.client.progress.remove(r.callback);
	}

	static void _delProgress(long registration) {
		Engine.release(registration);
	}
}
