/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the administration utilities
 * that run on a database by its name. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.jdo.admin.Constants;
import com.midaza.rt.backend.poet.DatabaseLoginCallback;
import com.midaza.rt.backend.poet.LibraryException;
import com.midaza.rt.backend.poet.ProgressCallback;
import com.midaza.rt.db.adapter.poet.Progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A utility runs on a database that exists and that no session of this process has open, with
 * the administrator's login when user authorization is on and with the encryption description
 * of an encrypted database. It reports its progress over the database's objects (a listener may
 * cancel it before it changes anything), makes its change in one step and enters it in the
 * database's event log. The stand-in writes every change whole, so recover finds nothing to
 * redo, and reorganize, defragment, convert, versionAll and garbageCollection rewrite the file
 * as it is (blobs live inside their objects: there is no garbage); reindex sets every index to
 * the state ok, update takes the fields of the classes afresh from their Java classes.
 */
final class Utilities {

	private Utilities() {
	}

	/** Opens a database for a utility and checks that the utility may run on it. */
	static Store open(String database, DatabaseLoginCallback login, long[] security) throws LibraryException {
		Store store = Store.open(database);
		store.refresh();
		Security.checkAdministrator(store, login);
		Security.checkEncryption(store, security);
		if (!Client.of(store).isEmpty()) {
			throw Engine.error(Engine.NO_ACCESS, "database " + database + " is open");
		}
		return store;
	}

	static void run(String utility, String database, DatabaseLoginCallback login, ProgressCallback progress,
			long[] security, Consumer<Store.State> change) throws LibraryException {
		Store store = open(database, login, security);
		report(Collections.singletonList(progress), store.state.objects.size());
		store.update(s -> {
			change.accept(s);
			s.admin.log(Constants.ADMINISTRATION_EVENTS, Administration.INFO, 0, utility + " of " + database);
			return null;
		});
		finish(Collections.singletonList(progress));
	}

	/**
	 * Reports the start and the progress over a number of objects to the callbacks (null ones
	 * left out); a callback that answers other than 0 cancels.
	 */
	static void report(List<ProgressCallback> callbacks, int objects) throws LibraryException {
		int last = -1;
		int n = Math.max(objects, 1);
		for (int i = 0; i <= n; i++) {
			int percent = i * 100 / n;
			if (percent != last) {
				for (ProgressCallback p : callbacks) {
					if (p != null
							&& p.dispatch(i == 0 ? Progress.STARTING : Progress.PROGRESS, percent, null, null, 0) != 0) {
						throw new LibraryException("cancelled by a progress listener (" + Engine.CANCELLED + ")");
					}
				}
				last = percent;
			}
		}
	}

	static void finish(List<ProgressCallback> callbacks) {
		for (ProgressCallback p : callbacks) {
			if (p != null) {
				p.dispatch(Progress.FINISHED, 100, null, null, 0);
			}
		}
	}

	static void reindex(Store.State s) {
		for (Administration.Index index : s.admin.indexes.values()) {
			index.state = 0;
		}
	}

	static void update(Store.State s) {
		for (Store.ClassInfo info : s.classes) {
			Store.ClassInfo now = Engine.describe(info.name);
			if (now.fieldNames != null) {
				info.supers = now.supers;
				info.fieldNames = now.fieldNames;
				info.fieldTypes = now.fieldTypes;
			}
		}
		s.admin.dictionaryChanged = System.currentTimeMillis();
	}

	static void delete(String database, DatabaseLoginCallback login) throws LibraryException {
		Store store = open(database, login, null);
		if (!store.file.delete()) {
			throw Engine.error(Engine.NO_ACCESS, "cannot delete database file " + store.file);
		}
	}

	/**
	 * Replaces the database's content with that of a backup (an incremental backup is a database
	 * file); a database that was deleted is made again from it.
	 */
	static void restore(String database, String location, DatabaseLoginCallback login, ProgressCallback progress,
			long[] security) throws LibraryException {
		if (location == null) {
			throw Engine.error(Engine.NOT_FOUND, "no backup location given");
		}
		Store.State backup = copy(Store.open(location));
		if (!new File(database).isFile()) {
			Store.create(database, backup.dictionary);
		}
		Store store = open(database, login, security);
		report(Collections.singletonList(progress), backup.objects.size());
		store.update(s -> {
			backup.commits = Math.max(s.commits, backup.commits);
			backup.admin.log(Constants.ADMINISTRATION_EVENTS, Administration.INFO, 0,
					"restoreBackup of " + database + " from " + location);
			store.state = backup;
			return null;
		});
		finish(Collections.singletonList(progress));
	}

	/** A deep copy of a database's state, as its file holds it. */
	private static Store.State copy(Store store) {
		store.refresh();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(store.state);
			}
			return (Store.State) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw Engine.error(Engine.NO_ACCESS, "cannot read backup " + store.file + ": " + e);
		}
	}
}
