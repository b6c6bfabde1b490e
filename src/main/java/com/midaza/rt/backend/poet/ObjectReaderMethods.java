/*
 * Reads persistent object members from the database into Java through stateless static native
 * calls, so the caller keeps and sequences every long handle: database, transaction, query and,
 * for nearly every read, a memberVector. Member layouts are described by the _beginPrepare,
 * _prepareMember and _endPrepare calls, and objects are opened with _open or _openEmbedded and
 * read member by member. Scalars come back as return values, date and time parts through a
 * caller-supplied int array, and array members as Java arrays.
 */
package com.midaza.rt.backend.poet;

/**
 * JNI bridge for PoetRT's ObjectReader native class. Handle parameters are
 * {@code long} pointers to the native object.
 */
public final class ObjectReaderMethods {


	public static final int JUST_4_TEST = 42;

	// the following methods are the native methods wrapped by the JNI part

	// constructors
	public static native int _open(int databaseId, int classId, short mappingId, int objectId, long database, long transaction, long query, long memberVector);

	/**
	 * Unlike _open, returns nothing and takes no mapping, object id or query, only database and
	 * class ids with its handles.
	 */
	public static native void _openEmbedded(int databaseId, int classId, long database, long transaction, long memberVector);

	public static native void _close(long memberVector, long database);

	public static native void _closeEmbedded(long embeddedReaderHandle);

	public static native void _cleanup(long handle);

	/**
	 * Returns void, so the class specification reaches Java only through the int array.
	 */
	public static native void _readReference(int[] classSpecification, long memberVector);

	public static native long _getCollection(long embeddedReaderHandle);

	public static native long _getCollectionOfEmbeddedNonPers(long embeddedReaderHandle);

	public static native byte _readByte(long memberVector);

	public static native char _readChar(long memberVector);

	public static native int _readInt(long memberVector);

	/**
	 * Returns int rather than short, although _readShorts yields a short[].
	 */
	public static native int _readShort(long memberVector);

	public static native boolean _readBoolean(long memberVector);

	public static native long _readLong(long memberVector);

	public static native String _readString(long memberVector);

	public static native float _readFloat(long memberVector);

	public static native double _readDouble(long memberVector);

	/**
	 * Returns void, so the date parts can reach Java only through the caller's array.
	 */
	public static native void _readDate(long memberVector, int[] array);

	public static native void _readDateTimeN(long memberVector, int[] array);

	public static native void _readTimeSpan(long memberVector, int[] array);

	public static native void _readTime(long memberVector, int[] array);

	public static native void _readDateOnly(long memberVector, int[] array);

	public static native byte[] _readBytes(long memberVector);

	public static native char[] _readChars(long memberVector);

	public static native int[] _readInts(long memberVector);

	public static native short[] _readShorts(long memberVector);

	public static native boolean[] _readBooleans(long memberVector);

	public static native long[] _readLongs(long memberVector);

	public static native String[] _readStrings(long memberVector);

	public static native float[] _readFloats(long memberVector);

	public static native double[] _readDoubles(long memberVector);

	/**
	 * Date-like array members come back as one flat int[] rather than as an array per value.
	 */
	public static native int[] _readDates(long memberVector);

	public static native int[] _readDateTimeNs(long memberVector);

	public static native int[] _readTimeSpans(long memberVector);

	public static native int[] _readTimes(long memberVector);

	public static native int[] _readDatesOnly(long memberVector);

	/**
	 * The returned long is the same kind of value that ObjectWriterMethods._writeBlob takes.
	 */
	public static native long _readBlob(long memberVector);

	/**
	 * Wrapper-typed members come back as primitive arrays, which cannot hold a null element.
	 */
	public static native boolean[] _readBooleanWrappers(long memberVector);

	public static native byte[] _readByteWrappers(long memberVector);

	public static native char[] _readCharWrappers(long memberVector);

	public static native short[] _readShortWrappers(long memberVector);

	public static native int[] _readIntWrappers(long memberVector);

	public static native long[] _readLongWrappers(long memberVector);

	public static native float[] _readFloatWrappers(long memberVector);

	public static native double[] _readDoubleWrappers(long memberVector);

	// (for embedded objects)

	public static native void _afterReadEmbeddedObject(long embeddedReaderHandle, long memberVector);

	public static native long _beginPrepare(String packageString, String classString, int readerType, long database);

	public static native long _beginPrepareEmbedded(String packageString, String classString, int readerType, long database);

	/**
	 * The caller's classString fills the packageString position and "PtJava" fills classString.
	 */
	public static long _beginPrepare(String classString, int readerType, long database) {
		return _beginPrepare(classString, "PtJava", readerType, database);
	}

	public static native void _prepareMember(String simpleMemberTypeString, int memberId, int type, String subtypeString, long memberVector);

	public static native void _prepareEmbeddedMember(String subtypeString, long embeddedVector, long memberVector);

	public static native void _endPrepare(long memberVector);

}
