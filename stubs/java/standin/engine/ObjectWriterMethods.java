/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.ObjectWriterMethods. It grants no licence of any kind.
 */
package standin.engine;

/**
 * Writers (see Accessor): an object is written member by member between open and close, and
 * kept by its transaction at close. References are kept as Store.Ref (object id, block id, class
 * id), collections as lists, blobs by their content, embedded objects as records inside the
 * record.
 */
final class ObjectWriterMethods {

	private ObjectWriterMethods() {
	}

	static long _beginPrepare(String className, String space, int fields, long session) {
		return Engine.handle(new Accessor(Session.of(session), className));
	}

	static long _beginPrepareEmbedded(String className, String space, int fields, long session) {
		return _beginPrepare(className, space, fields, session);
	}

	static void _prepareMember(String name, int type, int flags, String itemType, long writer) {
		Accessor w = Accessor.of(writer);
		w.names.add(name);
		w.types.add(type);
	}

	static void _prepareEmbeddedMember(String name, long writer, long embedded) {
		_prepareMember(name, Accessor.EMBEDDED, 0, null, writer);
		Accessor.of(embedded).parent = Accessor.of(writer);
	}

	static void _endPrepare(long writer) {
		Accessor.of(writer).endPrepare();
	}

	private static void open(int lVal, short hVal, int classId, long txn, long writer) {
		Accessor w = Accessor.of(writer);
		w.txn = Txn.of(txn);
		w.oid = Store.oid(lVal, hVal);
		w.classId = classId;
		w.values.clear();
	}

	static void _openForInsert(int blk, int lVal, short hVal, int classId, long session, long txn, long writer) {
		Txn.of(txn).insert(Store.oid(lVal, hVal));
		open(lVal, hVal, classId, txn, writer);
	}

	static void _openForUpdate(int blk, int lVal, short hVal, int classId, long session, long txn, long writer) {
		Txn.of(txn).update(Store.oid(lVal, hVal), classId);
		open(lVal, hVal, classId, txn, writer);
	}

	static void _openEmbeddedNonPers(long session, long txn, long writer) {
		Accessor.of(writer).values.clear();
	}

	static void _close(long writer) {
		Accessor w = Accessor.of(writer);
		if (w.txn != null) {
			w.txn.write(w.oid, w.take());
			w.txn = null;
		}
	}

	static void _closeEmbedded(long writer) {
		Accessor.of(writer).values.clear();
	}

	static void _resetSlotCounter(long writer) {
		Accessor.of(writer).values.clear();
	}

	static void _cleanup(long writer) {
		Engine.release(writer);
	}

	static void _afterWriteEmbeddedObject(long embedded, long writer) {
		Accessor.of(writer).add(Accessor.of(embedded).take());
	}

	/** A collection member: its elements are written through the returned handle. */
	static long _getCollection(long writer) {
		Coll c = new Coll(0);
		Accessor.of(writer).add(c.items);
		return Engine.handle(c);
	}

	static long _getCollectionOfEmbeddedNonPers(long writer) {
		return _getCollection(writer);
	}

	static void _writeReference(int blk, int lVal, short hVal, int classId, long writer, long session) {
		Accessor.of(writer).add(Store.Ref.of(blk, lVal, hVal, classId));
	}

	static void _writeBlob(long blob, long writer) {
		Accessor.of(writer).add(blob == 0 ? null : Blob.of(blob).value());
	}

	static void _writeChar(char value, long writer) {
		Accessor.of(writer).add(value);
	}

	static void _writeByte(byte value, long writer) {
		Accessor.of(writer).add(value);
	}

	static void _writeInt(int value, long writer) {
		Accessor.of(writer).add(value);
	}

	static void _writeShort(short value, long writer) {
		Accessor.of(writer).add(value);
	}

	static void _writeLong(long value, long writer) {
		Accessor.of(writer).add(value);
	}

	static void _writeBoolean(boolean value, long writer) {
		Accessor.of(writer).add(value);
	}

	static void _writeString(String value, long writer) {
		Accessor.of(writer).add(value);
	}

	static void _writeFloat(float value, long writer) {
		Accessor.of(writer).add(value);
	}

	static void _writeDouble(double value, long writer) {
		Accessor.of(writer).add(value);
	}

	static void _writeDate(int year, int month, int day, int hours, int minutes, int seconds, long writer) {
		Accessor.of(writer).add(new int[] { year, month, day, hours, minutes, seconds });
	}

	static void _writeDateOnly(int year, int month, int day, long writer) {
		Accessor.of(writer).add(new int[] { year, month, day });
	}

	static void _writeTime(int hours, int minutes, int seconds, long writer) {
		Accessor.of(writer).add(new int[] { hours, minutes, seconds });
	}

	static void _writeChars(char[] values, long writer) {
		Accessor.of(writer).add(values == null ? null : values.clone());
	}

	static void _writeBytes(byte[] values, long writer) {
		Accessor.of(writer).add(values == null ? null : values.clone());
	}

	static void _writeInts(int[] values, long writer) {
		Accessor.of(writer).add(values == null ? null : values.clone());
	}

	static void _writeShorts(short[] values, long writer) {
		Accessor.of(writer).add(values == null ? null : values.clone());
	}

	static void _writeLongs(long[] values, long writer) {
		Accessor.of(writer).add(values == null ? null : values.clone());
	}

	static void _writeBooleans(boolean[] values, int n, long writer) {
		Accessor.of(writer).add(values == null ? null : values.clone());
	}

	static void _writeStrings(String[] values, int n, long writer) {
		Accessor.of(writer).add(values == null ? null : values.clone());
	}

	static void _writeFloats(float[] values, long writer) {
		Accessor.of(writer).add(values == null ? null : values.clone());
	}

	static void _writeDoubles(double[] values, long writer) {
		Accessor.of(writer).add(values == null ? null : values.clone());
	}

	static void _writeDates(int[] values, long writer) {
		_writeInts(values, writer);
	}

	static void _writeDatesOnly(int[] values, long writer) {
		_writeInts(values, writer);
	}

	static void _writeTimes(int[] values, long writer) {
		_writeInts(values, writer);
	}

	/** Wrappers come as pairs of value and null flag, and are kept that way. */
	static void _writeBooleanWrappers(boolean[] values, int n, long writer) {
		_writeBooleans(values, n, writer);
	}

	static void _writeCharWrappers(char[] values, long writer) {
		_writeChars(values, writer);
	}

	static void _writeByteWrappers(byte[] values, long writer) {
		_writeBytes(values, writer);
	}

	static void _writeShortWrappers(short[] values, long writer) {
		_writeShorts(values, writer);
	}

	static void _writeIntWrappers(int[] values, long writer) {
		_writeInts(values, writer);
	}

	static void _writeLongWrappers(long[] values, long writer) {
		_writeLongs(values, writer);
	}

	static void _writeFloatWrappers(float[] values, long writer) {
		_writeFloats(values, writer);
	}

	static void _writeDoubleWrappers(double[] values, long writer) {
		_writeDoubles(values, writer);
	}
}
