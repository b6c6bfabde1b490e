/*
 * Reconnects a domain to its server and replays session state through static native calls:
 * _doReconnect takes the password, a restore-watches flag and a DatabaseLoginCallback, and the
 * _restore* calls re-establish locks and object, extent and root watches.
 */
package com.midaza.rt.backend.poet;

/**
 * JNI bridge for PoetRT's Reconnect native class. Handle parameters are
 * {@code long} pointers to the native object.
 */
public final class ReconnectMethods {


	public static native String _getServerForReconnect(long domainHandle);

	// constructor and destructor
	public static native long _construct(long domainHandle);

	public static native void _destruct(long handle);

	/**
	 * Locks are passed as parallel arrays with an explicit count rather than as objects.
	 */
	public static native void _restoreLocks(int count, int[] cids, int[] oids, short[] ces, int[] lts, long domainHandle, long transaction, long reconnectHandle);

	public static native void _restoreObjectWatch(long handle, int databaseId, int clusterId, int objectId, short cachedExtentId, int receiveWatchedObjectMode, long domainHandle, long watchHandle);

	public static native void _restoreExtentWatch(long handle, int clusterId, String where, long domainHandle, long watchHandle);

	public static native void _restoreRootWatch(long handle, int flags, String what, long domainHandle, long watchHandle);

	public static native void _doReconnect(String password, boolean restoreWatches, DatabaseLoginCallback databaseLoginCallback, long domainHandle) throws LibraryException;

}
