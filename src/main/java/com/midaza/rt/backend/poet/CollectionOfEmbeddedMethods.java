/*
 * Declares six native calls, with reading and writing each split into start, element and end
 * calls; only _startWriting takes a lock mode and only _readElement takes a db handle.
 */
package com.midaza.rt.backend.poet;

/**
 * Elements are exchanged through long object handles rather than Java objects.
 */
public final class CollectionOfEmbeddedMethods
{
	public static native int _startReading(long session, long obj);
	public static native void _readElement(long session, long db, long objHdl, long obj);
	public static native void _endReading(long session, long obj);
	public static native void _startWriting(long session, long obj, int lockMode);
	public static native void _writeElement(long session, long objHdl, long obj);
	public static native void _endWriting(long session, long obj);
}
