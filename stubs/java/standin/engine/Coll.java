/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: a collection handle. It
 * grants no licence of any kind.
 */
package standin.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection the adapter reads or writes element by element: the references (Store.Ref) or
 * embedded objects (Store.Record) of a member, or the objects a query found.
 */
final class Coll {

	final List<Object> items = new ArrayList<>();
	final int classId;
	int pos;

	Coll(int classId) {
		this.classId = classId;
	}

	static Coll of(long handle) {
		return Engine.get(handle, Coll.class);
	}

	static long of(List<?> items) {
		Coll c = new Coll(0);
		c.items.addAll(items);
		return Engine.handle(c);
	}
}
