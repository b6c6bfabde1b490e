/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.ObjectReaderMethods. It grants no licence of any kind.
 */
package standin.engine;

import java.util.List;

/**
 * Readers (see Accessor): open fetches the object as the transaction sees it, each read hands
 * out the next member.
 */
final class ObjectReaderMethods {

	private ObjectReaderMethods() {
	}

	static long _beginPrepare(String className, String space, int fields, long session) {
		return ObjectWriterMethods._beginPrepare(className, space, fields, session);
	}

	static long _beginPrepareEmbedded(String className, String space, int fields, long session) {
		return ObjectWriterMethods._beginPrepare(className, space, fields, session);
	}

	static void _prepareMember(String name, int type, int flags, String itemType, long reader) {
		ObjectWriterMethods._prepareMember(name, type, flags, itemType, reader);
	}

	static void _prepareEmbeddedMember(String name, long reader, long embedded) {
		ObjectWriterMethods._prepareEmbeddedMember(name, reader, embedded);
	}

	static void _endPrepare(long reader) {
		Accessor.of(reader).endPrepare();
	}

	/** Returns the block id of the object, which this engine keeps at 0. */
	static int _open(int blk, int lVal, short hVal, int classId, long session, long txn, long prefetched,
			long reader) {
		Accessor.of(reader).read(Txn.of(txn).read(Store.oid(lVal, hVal), classId));
		return 0;
	}

	static void _close(long reader, long txn) {
		Accessor.of(reader).read(null);
	}

	static void _closeEmbedded(long reader) {
		Accessor.of(reader).read(null);
	}

	static void _cleanup(long reader) {
		Engine.release(reader);
	}

	static void _afterReadEmbeddedObject(long embedded, long reader) {
		Accessor.of(embedded).read(null);
		Accessor.of(reader).cursor++;
	}

	static void _readReference(int[] ref, long reader) {
		Store.fill(Accessor.of(reader).next(Store.Ref.class, null), ref);
	}

	static long _getCollection(long reader) {
		return Coll.of(Accessor.of(reader).next(List.class, List.of()));
	}

	static long _getCollectionOfEmbeddedNonPers(long reader) {
		return _getCollection(reader);
	}

	static long _readBlob(long reader) {
		Store.BlobValue value = Accessor.of(reader).next(Store.BlobValue.class, null);
		return value == null ? 0 : Engine.handle(new Blob(value));
	}

	static byte _readByte(long reader) {
		return Accessor.of(reader).next(Byte.class, (byte) 0);
	}

	static char _readChar(long reader) {
		return Accessor.of(reader).next(Character.class, (char) 0);
	}

	static int _readInt(long reader) {
		return Accessor.of(reader).next(Integer.class, 0);
	}

	static int _readShort(long reader) {
		return Accessor.of(reader).next(Short.class, (short) 0);
	}

	static boolean _readBoolean(long reader) {
		return Accessor.of(reader).next(Boolean.class, false);
	}

	static long _readLong(long reader) {
		return Accessor.of(reader).next(Long.class, 0L);
	}

	static String _readString(long reader) {
		return Accessor.of(reader).next(String.class, null);
	}

	static float _readFloat(long reader) {
		return Accessor.of(reader).next(Float.class, 0f);
	}

	static double _readDouble(long reader) {
		return Accessor.of(reader).next(Double.class, 0d);
	}

	/** Dates, times and dates only: an empty member reads as zeros, the adapter's null. */
	private static void readInts(long reader, int[] array) {
		int[] value = Accessor.of(reader).nextArray(int[].class);
		System.arraycopy(value, 0, array, 0, Math.min(value.length, array.length));
	}

	static void _readDate(long reader, int[] array) {
		readInts(reader, array);
	}

	static void _readTime(long reader, int[] array) {
		readInts(reader, array);
	}

	static void _readDateOnly(long reader, int[] array) {
		readInts(reader, array);
	}

	static byte[] _readBytes(long reader) {
		return Accessor.of(reader).nextArray(byte[].class);
	}

	static char[] _readChars(long reader) {
		return Accessor.of(reader).nextArray(char[].class);
	}

	static int[] _readInts(long reader) {
		return Accessor.of(reader).nextArray(int[].class);
	}

	static short[] _readShorts(long reader) {
		return Accessor.of(reader).nextArray(short[].class);
	}

	static boolean[] _readBooleans(long reader) {
		return Accessor.of(reader).nextArray(boolean[].class);
	}

	static long[] _readLongs(long reader) {
		return Accessor.of(reader).nextArray(long[].class);
	}

	static String[] _readStrings(long reader) {
		return Accessor.of(reader).nextArray(String[].class);
	}

	static float[] _readFloats(long reader) {
		return Accessor.of(reader).nextArray(float[].class);
	}

	static double[] _readDoubles(long reader) {
		return Accessor.of(reader).nextArray(double[].class);
	}

	static int[] _readDates(long reader) {
		return _readInts(reader);
	}

	static int[] _readTimes(long reader) {
		return _readInts(reader);
	}

	static int[] _readDatesOnly(long reader) {
		return _readInts(reader);
	}

	static boolean[] _readBooleanWrappers(long reader) {
		return _readBooleans(reader);
	}

	static byte[] _readByteWrappers(long reader) {
		return _readBytes(reader);
	}

	static char[] _readCharWrappers(long reader) {
		return _readChars(reader);
	}

	static short[] _readShortWrappers(long reader) {
		return _readShorts(reader);
	}

	static int[] _readIntWrappers(long reader) {
		return _readInts(reader);
	}

	static long[] _readLongWrappers(long reader) {
		return _readLongs(reader);
	}

	static float[] _readFloatWrappers(long reader) {
		return _readFloats(reader);
	}

	static double[] _readDoubleWrappers(long reader) {
		return _readDoubles(reader);
	}
}
