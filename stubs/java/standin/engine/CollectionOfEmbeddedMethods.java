/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.CollectionOfEmbeddedMethods. It grants no licence of any kind.
 */
package standin.engine;

/**
 * Collections of embedded objects (map entries among them): each element is the record an
 * embedded writer wrote, and is read through an embedded reader.
 */
final class CollectionOfEmbeddedMethods {

	private CollectionOfEmbeddedMethods() {
	}

	static int _startReading(long txn, long coll) {
		return CollectionMethods._startReading(txn, coll);
	}

	static void _readElement(long txn, long session, long reader, long coll) {
		Coll c = Coll.of(coll);
		Accessor.of(reader).read((Store.Record) c.items.get(c.pos++));
	}

	static void _startWriting(long txn, long coll, int size) {
		CollectionMethods._startWriting(txn, coll, size);
	}

	static void _writeElement(long txn, long writer, long coll) {
		Coll.of(coll).items.add(Accessor.of(writer).take());
	}

	static void _endWriting(long txn, long coll) {
	}
}
