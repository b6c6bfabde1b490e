package com.midaza.rt.backend.poet;

/**
 * Static native blob calls. Every method except _setCached and _clearCached takes the session
 * handle first.
 */
public final class BlobMethods
{
	public static native int _construct(int session, int extent, short kind);
	public static native void _deleteStorage(int session, int obj);
	public static native void _dispose(int session, int obj);
	public static native int _duplicate(int session, int obj);
	public static native void _flush(int session, int obj);
	public static native long _getObjectId(int session, int obj);
	public static native int _getSize(int session, int obj);
	public static native int _getStorageById(int session, int extent, short kind, int id, int mode, int flags);
	/**
	 * _read and _write take a caller-owned buffer and return an int result.
	 */
	public static native int _read(int session, int obj, int offset, byte[] buffer);
	public static native void _setCached(int obj);
	public static native void _clearCached(int obj);
	public static native void _setSize(int session, int obj, int size);
	public static native int _write(int session, int obj, int offset, byte[] buffer);
}
