/*
 * Exposes a native database monitor to Java as static native calls with no Java bodies and no Java
 * state, so the caller holds every handle. _construct turns a domain handle into a monitor handle
 * and _destruct takes it back. The accessors return further long handles for event iterators,
 * clients and index information, which are then stepped with the first/next/previous calls.
 */
package com.midaza.rt.backend.poet;

/**
 * JNI bridge for PoetRT's DatabaseMonitor native class. Handle parameters are
 * {@code long} pointers to the native object.
 */
public final class DatabaseMonitorMethods {


	// constructor and destructor
	public static native long _construct(long domainHandle);

	public static native void _destruct(long handle);

	// accessors
	public static native long _getEventIterator(long handle, int c, int t);

	public static native long _getClients(long handle, boolean local);

	public static native long _getIndexInfos(long handle, boolean all);

	public static native void _disposeEventIterator(long handle);

	public static native int _poll(long handle);

	public static native long _getFirstEvent(long handle);

	public static native long _getLastEvent(long handle);

	public static native long _getNextEvent(long handle);

	public static native long _getPreviousEvent(long handle);

	public static native int _getEventId(long handle);

	public static native int _getEventGroup(long handle);

	public static native int _getErrorCode(long handle);

	public static native String _getErrorText(long handle);

	public static native void _disposeIndexInfoIterator(long handle);

	public static native long _getFirstIndexInfo(long handle);

	public static native long _getNextIndexInfo(long handle);

	/**
	 * Returns void, so the index data can come back to Java only through the five caller-allocated
	 * arrays.
	 */
	public static native void _getIndexInfoData(long handle, long indexHandle, String[] names, int[] levels, int[] classIds, int[] fileIds, short[] intervals);

	public static native void _changeIndexInfoState(long handle, int startOrFinish, String what);

	public static native void _changeIndexInfoIteratorState(long handle, long db);

}
