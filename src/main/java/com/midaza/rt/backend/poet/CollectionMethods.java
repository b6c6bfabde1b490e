package com.midaza.rt.backend.poet;

/**
 * Static native collection calls. Every call takes the session first and refers to the collection
 * by an int handle.
 */
public final class CollectionMethods
{
	public static native void _endReading(int session, int obj);
	public static native void _endWriting(int session, int obj);
	public static native void _forgetElement(int session, int obj);
	public static native int _getClassId(int session, int obj);
	public static native int _constructSet(int session, int obj, int objId);
	public static native int _getIndexOf(int session, int obj, int objId, int extent, short kind);
	public static native int _getNumElem(int session, int obj);
	public static native int _query(int session, String expression, int obj, int extent);
	/**
	 * Both element readers fill the caller's elementInfo array; only _readElementAt also returns
	 * an int.
	 */
	public static native void _readElement(int session, int[] elementInfo, int obj);
	public static native int _readElementAt(int session, int[] elementInfo, int obj, int index, boolean readGtObject);
	public static native void _setReadAhead(int session, int obj, int readAhead);
	public static native int _startReading(int session, int obj);
	public static native void _startWriting(int session, int obj, int lockMode);
	public static native void _writeElement(int session, int obj, int dstObj, short objKind, int objId, int lockMode);
	public static native void _dispose(int session, int obj);
}
