/*
 * Writes Java object members into the database through stateless static native calls that mirror
 * ObjectReaderMethods. The caller keeps the transaction, query and memberVector handles, opens an
 * object for update, for insert or as embedded non-persistent, writes each member with a typed
 * _write* call, and closes it. Member layouts are described by the _beginPrepare, _prepareMember
 * and _endPrepare calls, and _resetSlotCounter has no reader counterpart.
 */
package com.midaza.rt.backend.poet;

/**
 * JNI bridge for PoetRT's ObjectWriter native class. Handle parameters are
 * {@code long} pointers to the native object.
 */
public final class ObjectWriterMethods {


	// the following methods are the native methods wrapped by the JNI part

	// constructors
	public static native void _openForUpdate(int databaseId, int classId, short mappingId, int objectId, long transaction, long query, long memberVector);

	/**
	 * Takes exactly the same arguments as _openForUpdate, so the choice between the two is made
	 * only by which one is called.
	 */
	public static native void _openForInsert(int databaseId, int classId, short mappingId, int objectId, long transaction, long query, long memberVector);

	/**
	 * Needs no database, class or object id, only transaction, query and memberVector.
	 */
	public static native void _openEmbeddedNonPers(long transaction, long query, long memberVector);

	/**
	 * Takes only the memberVector, where the reader's _close also takes a database handle.
	 */
	public static native void _close(long memberVector);

	public static native void _closeEmbedded(long embeddedWriterHandle);

	public static native void _cleanup(long handle);

	/**
	 * Takes the embedded writer vector and returns a long collection handle, as the reader's
	 * version does for its embedded handle.
	 */
	public static native long _getCollection(long embeddedWriterVector);

	public static native long _getCollectionOfEmbeddedNonPers(long embeddedWriterVector);

	/**
	 * Writes a reference from its full id set, and is the only value write that needs a
	 * transaction handle.
	 */
	public static native void _writeReference(int databaseId, int classId, short mappingId, int objectId, long transaction, long memberVector);

	public static native void _writeChar(char value, long memberVector);

	public static native void _writeByte(byte value, long memberVector);

	public static native void _writeInt(int value, long memberVector);

	public static native void _writeShort(short value, long memberVector);

	public static native void _writeLong(long value, long memberVector);

	public static native void _writeBoolean(boolean value, long memberVector);

	public static native void _writeString(String value, long memberVector);

	public static native void _writeFloat(float value, long memberVector);

	public static native void _writeDouble(double value, long memberVector);

	/**
	 * Date and time parts are passed as separate ints, in the same order that
	 * ExtentMethods._addSearchDate uses.
	 */
	public static native void _writeDate(int year, int month, int date, int hours, int minutes, int seconds, long memberVector);

	public static native void _writeDateTimeN(int year, int month, int date, int hours, int minutes, int seconds, int nanoseconds, long memberVector);

	public static native void _writeTimeSpan(int days, int hours, int minutes, int seconds, int milliseconds, int microseconds, int nanoseconds, long memberVector);

	public static native void _writeDateOnly(int year, int month, int date, long memberVector);

	public static native void _writeTime(int hours, int minutes, int seconds, long memberVector);

	public static native void _writeChars(char[] values, long memberVector);

	public static native void _writeBytes(byte[] values, long memberVector);

	public static native void _writeInts(int[] values, long memberVector);

	public static native void _writeShorts(short[] values, long memberVector);

	public static native void _writeLongs(long[] values, long memberVector);

	/**
	 * Boolean arrays, plain or wrapper, are the only arrays passed with an explicit count,
	 * numberOfBits; _writeStrings instead takes an int nullStringFlag.
	 */
	public static native void _writeBooleans(boolean[] values, int numberOfBits, long memberVector);

	public static native void _writeStrings(String[] values, int nullStringFlag, long memberVector);

	public static native void _writeFloats(float[] values, long memberVector);

	public static native void _writeDoubles(double[] values, long memberVector);

	/**
	 * Date-like arrays go in as one flat int[], matching the flat arrays returned by the reader's
	 * _readDates family.
	 */
	public static native void _writeDates(int[] values, long memberVector);

	public static native void _writeDateTimeNs(int[] values, long memberVector);

	public static native void _writeTimeSpans(int[] values, long memberVector);

	public static native void _writeDatesOnly(int[] values, long memberVector);

	public static native void _writeTimes(int[] values, long memberVector);

	/**
	 * blob is a long handle such as the one ObjectReaderMethods._readBlob returns.
	 */
	public static native void _writeBlob(long blob, long memberVector);

	/**
	 * Wrapper arrays are primitive here too, so a null element cannot be passed.
	 */
	public static native void _writeBooleanWrappers(boolean[] values, int numberOfBits, long memberVector);

	public static native void _writeCharWrappers(char[] values, long memberVector);

	public static native void _writeByteWrappers(byte[] values, long memberVector);

	public static native void _writeShortWrappers(short[] values, long memberVector);

	public static native void _writeIntWrappers(int[] values, long memberVector);

	public static native void _writeLongWrappers(long[] values, long memberVector);

	public static native void _writeFloatWrappers(float[] values, long memberVector);

	public static native void _writeDoubleWrappers(double[] values, long memberVector);

	// (for embedded objects)

	public static native void _afterWriteEmbeddedObject(long embeddedWriterHandle, long memberVector);

	public static native long _beginPrepare(String packageString, String classString, int writerType, long database);

	public static native long _beginPrepareEmbedded(String packageString, String classString, int writerType, long database);

	/**
	 * As in the reader, the caller's classString fills packageString and "PtJava" fills
	 * classString.
	 */
	public static long _beginPrepare(String classString, int writerType, long database) {
		return _beginPrepare(classString, "PtJava", writerType, database);
	}

	public static native void _prepareMember(String simpleMemberTypeString, int memberId, int type, String subtypeString, long memberVector);

	public static native void _prepareEmbeddedMember(String subtypeString, long embeddedVector, long memberVector);

	public static native void _endPrepare(long memberVector);

	public static native void _resetSlotCounter(long memberVector);

}
