/*
 * Native queries on an open session; the two timestamp calls write into a caller-supplied int
 * array instead of returning a value.
 */
package com.midaza.rt.backend.poet;

public final class DatabaseInfoMethods
{
	public static native void _getCreationTimeStamp(long session, int[] timestamp);
	public static native long _getHighestObjId(long session);
	public static native void _getModificationTimeStamp(long session, int[] timestamp);
	public static native int _getOperationId(long session);
	public static native int _getTransactionId(long session);
	public static native boolean _isReplicationEnabled(long session);
}
