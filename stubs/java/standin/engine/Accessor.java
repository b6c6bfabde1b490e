/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the state of an object
 * reader or writer. It grants no licence of any kind.
 */
package standin.engine;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * A reader or writer of one class. Prepared with the class's members in slot order, it writes
 * one value a member, in that order, into a record; a reader hands out the values of a record in
 * the order of its own members, found by name, so a member missing from an older record reads
 * as empty. An embedded accessor works inside its parent: its values become one value of the
 * parent.
 */
final class Accessor {

	/** Type id of a member that holds an embedded object. */
	static final int EMBEDDED = -1;

	final Session session;
	final String className;
	final List<String> names = new ArrayList<>();
	final List<Integer> types = new ArrayList<>();
	Accessor parent;
	// writing
	List<Object> values = new ArrayList<>();
	Txn txn;
	long oid;
	int classId;
	// reading
	Store.Record record;
	int cursor;

	Accessor(Session session, String className) {
		this.session = session;
		this.className = className;
	}

	static Accessor of(long handle) {
		return Engine.get(handle, Accessor.class);
	}

	/** Checks the members against those the dictionary holds for the class. */
	void endPrepare() {
		Store store = session.store;
		Store.ClassInfo info = store.classInfo(store.register(session, className));
		synchronized (store) {
			for (int i = 0; i < names.size(); i++) {
				Integer known = info.memberTypes.putIfAbsent(names.get(i), types.get(i));
				if (known != null && !known.equals(types.get(i))) {
					throw Engine.error(Engine.TYPE_MISMATCH, "member " + className + "." + names.get(i)
							+ " has type " + types.get(i) + " but the database holds type " + known);
				}
			}
		}
	}

	/** The values written so far as a record, and a fresh start. */
	Store.Record take() {
		Store.Record r = new Store.Record();
		r.classId = classId != 0 ? classId : session.store.register(session, className);
		r.names = names.toArray(new String[0]);
		r.types = new int[r.names.length];
		for (int i = 0; i < r.types.length; i++) {
			r.types[i] = types.get(i);
		}
		r.values = values.toArray();
		values = new ArrayList<>();
		return r;
	}

	void add(Object value) {
		values.add(value);
	}

	void read(Store.Record r) {
		record = r;
		cursor = 0;
	}

	/** The value of the next member; an embedded reader takes its record from its parent. */
	Object next() {
		if (record == null && parent != null) {
			read((Store.Record) parent.peek());
		}
		Object value = peek();
		cursor++;
		return value;
	}

	Object peek() {
		return record == null || cursor >= names.size() ? null : record.get(names.get(cursor));
	}

	/** The next value as the given type; an empty member gives the type's empty value. */
	<T> T next(Class<T> type, T empty) {
		Object value = next();
		if (value == null) {
			return empty;
		}
		if (!type.isInstance(value)) {
			throw Engine.error(Engine.TYPE_MISMATCH, "member " + className + "." + names.get(cursor - 1)
					+ " holds " + value.getClass().getSimpleName() + ", not " + type.getSimpleName());
		}
		return type.cast(value);
	}

	/** The next value as an array of the given type, copied; an empty member gives length 0. */
	<T> T nextArray(Class<T> type) {
		T value = next(type, type.cast(Array.newInstance(type.getComponentType(), 0)));
		int n = Array.getLength(value);
		T copy = type.cast(Array.newInstance(type.getComponentType(), n));
		System.arraycopy(value, 0, copy, 0, n);
		return copy;
	}
}
