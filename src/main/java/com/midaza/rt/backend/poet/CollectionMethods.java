package com.midaza.rt.backend.poet;

/**
 * Static native collection calls. Every call takes the session first and refers to the collection
 * by a long handle.
 */
public final class CollectionMethods
{
	public static native void _endReading(long session, long obj);
	public static native void _endWriting(long session, long obj);
	public static native void _forgetElement(long session, long obj);
	public static native int _getClassId(long session, long obj);
	public static native long _constructSet(long session, long obj, int objId);
	public static native int _getIndexOf(long session, long obj, int objId, int extent, short kind);
	public static native int _getNumElem(long session, long obj);
	public static native long _query(long session, String expression, long obj, long extent);
	/**
	 * Both element readers fill the caller's elementInfo array; only _readElementAt also returns
	 * a long.
	 */
	public static native void _readElement(long session, int[] elementInfo, long obj);
	public static native long _readElementAt(long session, int[] elementInfo, long obj, int index, boolean readGtObject);
	public static native void _setReadAhead(long session, int readAhead, long obj);
	public static native int _startReading(long session, long obj);
	public static native void _startWriting(long session, long obj, int lockMode);
	public static native void _writeElement(long session, int blkId, int lVal, short hVal, int classId, long obj);
	public static native void _dispose(long session, long obj);
}
