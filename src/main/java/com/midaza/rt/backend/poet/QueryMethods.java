/*
 * Runs a query string within a transaction and reads its result through static native calls.
 * _execute returns a long, and the result type is read with _getResultType and _getSetBaseType,
 * which take both the query handle and the result. Values are then read with the typed _read*
 * calls, most of which take the result alone. Dates come back through a caller-supplied int array
 * and date-like arrays as flat int[] values.
 */
package com.midaza.rt.backend.poet;

/**
 * JNI bridge for PoetRT's Query native class. Handle parameters are
 * {@code long} pointers to the native object.
 */
public final class QueryMethods {


	// the following methods are the native methods wrapped by the JNI part

	// constructor
	public static native long _execute(long query, String queryString, long transaction);

	// attributes
	public static native void _setAutoDelete(long handle, long transaction, boolean autoDeleteMode);

	public static native void _cleanUp(long handle, long result);

	public static native int _getResultType(long handle, long result);

	public static native int _getSetBaseType(long handle, long result);

	/**
	 * The only scalar read that also needs the query handle; it returns void, so the reference
	 * reaches Java only through the array.
	 */
	public static native void _readReference(long handle, int[] array, long result);

	public static native int _readInt(long result);

	/**
	 * Returns short, unlike ObjectReaderMethods._readShort, which returns int.
	 */
	public static native short _readShort(long result);

	public static native char _readChar(long result);

	public static native byte _readByte(long result);

	/**
	 * Like _readReference, needs the query handle as well as the result, and returns a long
	 * collection handle.
	 */
	public static native long _getCollection(long handle, long result);

	public static native boolean _readBoolean(long result);

	public static native long _readLong(long result);

	public static native String _readString(long result);

	public static native float _readFloat(long result);

	public static native double _readDouble(long result);

	public static native void _readDate(long result, int[] array);

	public static native void _readDateTimeN(long result, int[] array);

	public static native void _readTimeSpan(long result, int[] array);

	public static native void _readDateOnly(long result, int[] array);

	public static native void _readTime(long result, int[] array);

	public static native String[] _readStringArray(long result);

	public static native short[] _readShortArray(long result);

	public static native char[] _readCharArray(long result);

	public static native int[] _readIntArray(long result);

	public static native double[] _readDoubleArray(long result);

	public static native float[] _readFloatArray(long result);

	public static native byte[] _readByteArray(long result);

	public static native long[] _readLongArray(long result);

	public static native boolean[] _readBooleanArray(long result);

	public static native int[] _readDateTimeArray(long result);

	public static native int[] _readDateTimeNArray(long result);

	public static native int[] _readTimeSpanArray(long result);

	public static native int[] _readDateOnlyArray(long result);

	public static native int[] _readTimeArray(long result);

	/**
	 * Wrapper results come back as primitive arrays, which cannot hold null elements.
	 */
	public static native boolean[] _readBooleanWrappers(long result);

	public static native byte[] _readByteWrappers(long result);

	public static native char[] _readCharWrappers(long result);

	public static native short[] _readShortWrappers(long result);

	public static native int[] _readIntWrappers(long result);

	public static native long[] _readLongWrappers(long result);

	public static native float[] _readFloatWrappers(long result);

	public static native double[] _readDoubleWrappers(long result);
}
