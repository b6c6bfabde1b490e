package com.midaza.rt.backend.poet;

/**
 * Elements are exchanged through int object handles rather than Java objects.
 */
public final class CollectionOfEmbeddedMethods
{
	public static native int _startReading(int session, int obj);
	public static native void _readElement(int session, int obj, int objHdl, int objHdlSize);
	public static native void _endReading(int session, int obj);
	public static native void _startWriting(int session, int obj, int lockMode);
	public static native void _writeElement(int session, int obj, int objHdl);
	public static native void _endWriting(int session, int obj);
}
