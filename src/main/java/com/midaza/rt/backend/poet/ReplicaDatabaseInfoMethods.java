package com.midaza.rt.backend.poet;

/**
 * JNI bridge for PoetRT's ReplicaDatabaseInfo native class. Handle parameters are
 * {@code long} pointers to the native object.
 */
public final class ReplicaDatabaseInfoMethods {


	// basic get methods
	public static native boolean _isActive(long handle);

	/**
	 * Getters take only the handle and declare no checked exception.
	 */
	public static native boolean _isBuffering(long handle);

	public static native boolean _isDefaultReplica(long handle);

	public static native String _getServerName(long handle);

	public static native String _getPhysicalServerName(long handle);

	public static native String _getDatabaseName(long handle);

	public static native int _getQualityOfService(long handle);

	// own create methods

	public static native long _retrieveDatabaseInfoHdl(long handle, boolean reactivation);

	// own check methods
	public static native int _checkStatus(long handle);

}
