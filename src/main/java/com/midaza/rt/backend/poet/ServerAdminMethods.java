/*
 * Administers a database server through a native handle from _construct, which takes a host name
 * plus argument and address arrays, each with an explicit count. The handle drives shutdown,
 * process listing and killing, thread count and verbosity changes, license registration and a
 * server test. Process lists are walked with _numGet and _elementByPos.
 */
package com.midaza.rt.backend.poet;

/**
 * JNI bridge for PoetRT's ServerAdmin native class. Handle parameters are
 * {@code long} pointers to the native object.
 */
public final class ServerAdminMethods {


	// constructor and destructor
	public static native long _construct(String hostName, String[] args, int numberOfArgs, String[] addrs, int numberOfAddrs);

	public static native void _destruct(long handle);

	public static native void _shutDown(long handle, int shutDownMode);

	public static native long _listAllProcesses(long handle);

	public static native long _listProcess(long handle, int processId);

	public static native void _disposeProcessInfo(long databaseId);

	public static native void _killProcess(long handle, int processId);

	public static native int _setVerbose(long handle, int shutDownMode);

	public static native void _changeThreadCount(long handle, int i, int j);

	public static native void _debug(long handle, String cmd);

	/**
	 * Returns void, so the system time reaches Java only through the caller's array.
	 */
	public static native void _getSystemTime(long handle, int[] array);

	public static native void _registerLicense(long handle, String license);

	public static native void _unregisterLicense(long handle, int licenseIndex);

	public static native int _getNumberOfRegisteredLicenses(long handle);

	public static native String _getRegisteredLicense(long handle, int licenseNumber);

	public static native void _testServer(long handle, int size, int iter, double[] doubleArray, int[] intArray);

	public static native void _disposeProcessList(long handle);

	public static native int _numGet(long handle);

	public static native long _elementByPos(long handle, int position);

	/**
	 * Process info, like the test results of _testServer, can come back only through the passed
	 * arrays.
	 */
	public static native void _getProcessInfo(long handle, int[] intArray, int[] intArray2, String[] name);

}
