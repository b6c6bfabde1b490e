package com.midaza.rt.backend.poet;

/**
 * Both timestamps come back through caller-supplied int arrays, not as return values.
 */
public final class DatabaseInfoMethods
{
	public static native void _getCreationTimeStamp(int session, int[] timestamp);
	public static native long _getHighestObjId(int session);
	public static native void _getModificationTimeStamp(int session, int[] timestamp);
	public static native int _getOperationId(int session);
	public static native int _getTransactionId(int session);
	public static native boolean _isReplicationEnabled(int session);
}
