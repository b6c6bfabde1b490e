/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.CollectionMethods. It grants no licence of any kind.
 */
package standin.engine;

/**
 * Collections of references (see Coll).
 */
final class CollectionMethods {

	private CollectionMethods() {
	}

	static long _constructSet(long session, long txn, int classId) {
		return Engine.handle(new Coll(classId));
	}

	static int _startReading(long txn, long coll) {
		Coll c = Coll.of(coll);
		c.pos = 0;
		return c.items.size();
	}

	/** The class of the elements when the set was made for one, else 0 (any object). */
	static int _getClassId(long txn, long coll) {
		return Coll.of(coll).classId;
	}

	static void _readElement(long txn, int[] ref, long coll) {
		Coll c = Coll.of(coll);
		read(ref, c, c.pos++);
	}

	private static void read(int[] ref, Coll c, int index) {
		Object element = index < c.items.size() ? c.items.get(index) : null;
		Store.fill(element instanceof Store.Ref ? (Store.Ref) element : null, ref);
	}

	static void _endReading(long txn, long coll) {
	}

	static void _startWriting(long txn, long coll, int size) {
		Coll.of(coll).items.clear();
	}

	static void _writeElement(long txn, int blk, int lVal, short hVal, int classId, long coll) {
		Coll.of(coll).items.add(Store.Ref.of(blk, lVal, hVal, classId));
	}

	static void _endWriting(long txn, long coll) {
	}

	static void _dispose(long txn, long coll) {
		Engine.release(coll);
	}

	static int _getNumElem(long txn, long coll) {
		return Coll.of(coll).items.size();
	}

	/** Returns a handle for the element, which _forgetElement lets go. */
	static long _readElementAt(long txn, int[] ref, long coll, int index, boolean fetch) {
		read(ref, Coll.of(coll), index);
		return index + 1L;
	}

	static void _forgetElement(long txn, long element) {
	}

	static int _getIndexOf(long txn, long coll, int blk, int lVal, short hVal) {
		return Coll.of(coll).items.indexOf(Store.Ref.of(blk, lVal, hVal, 0));
	}

	static void _setReadAhead(long txn, int count, long coll) {
	}
}
