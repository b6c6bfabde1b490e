/*
 * Declares native calls on blob objects and keeps no Java state. Every call except _setCached and
 * _clearCached takes the session handle first, then the object handle or, for _construct and
 * _getStorageById, an extent; all handles are longs. _read and _write move data between the
 * caller's byte array and the object, starting at offset.
 */
package com.midaza.rt.backend.poet;

public final class BlobMethods
{
	public static native long _construct(long session, long extent, short kind);
	public static native void _deleteStorage(long session, long obj);
	public static native void _dispose(long session, long obj);
	public static native long _duplicate(long session, long obj);
	public static native void _flush(long session, long obj);
	public static native long _getObjectId(long session, long obj);
	public static native int _getSize(long session, long obj);
	public static native long _getStorageById(long session, long extent, short kind, int id, int mode, int flags);
	public static native int _read(long session, long obj, int offset, byte[] buffer);
	public static native void _setCached(long obj);
	public static native void _clearCached(long obj);
	public static native void _setSize(long session, long obj, int size);
	public static native void _setReadAhead(long session, long obj, short readAhead);
	public static native int _getReadAhead(long session, long obj);
	public static native int _write(long session, long obj, int offset, byte[] buffer);
}
