/*
 * Administers a primary database's replicas through static native calls on a handle made from a
 * default replica info handle. Replicas are added by host and database name, counted, and fetched
 * as replica info handles by number. Those handles are passed back to remove, buffer or
 * synchronize a replica, and several of these calls declare the checked LibraryException, as
 * _doReconnect in ReconnectMethods does.
 */
package com.midaza.rt.backend.poet;

/**
 * JNI bridge for PoetRT's PrimaryDatabaseAdmin native class. Handle parameters are
 * {@code long} pointers to the native object.
 */
public final class PrimaryDatabaseAdminMethods {


	// constructor and destructor
	public static native long _construct(long defaultReplicaDatabaseInfoHandle);

	public static native void _destruct(long handle);

	public static native void _addReplica(long handle, String rhn, String rdn, int rqos, int pls) throws LibraryException;

	public static native short _getNumberOfReplica(long handle);

	/**
	 * replicaNr is a short, matching the short count that _getNumberOfReplica returns.
	 */
	public static native long _getReplicaDatabaseInfoHdl(long handle, short replicaNr);

	public static native void _clearReplicaDatabaseInfo(long handle) throws LibraryException;

	public static native void _removeReplica(long handle, long replicaDatabaseInfoHandle, boolean activeMode) throws LibraryException;

	public static native void _primaryBufferingOffline(long handle, long replicaDatabaseInfoHandle) throws LibraryException;

	public static native void _synchronizeReplicaOnline(long handle, long replicaDatabaseInfoHandle) throws LibraryException;

	public static native long _getPrimaryBufferSize(long handle, long replicaDatabaseInfoHandle) throws LibraryException;

	public static native long _retrieveDatabaseInfoHdl(long handle);

}
