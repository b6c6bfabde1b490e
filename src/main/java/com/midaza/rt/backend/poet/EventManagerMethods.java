/*
 * Registers and removes native watches on objects, extents and roots, and progress callbacks, all
 * through static native calls keyed by long database, watch or progress handles; each watch call
 * takes a WatchCallback and returns a long watch handle.
 */
package com.midaza.rt.backend.poet;

/**
 * JNI bridge for PoetRT's EventManager native class. Handle parameters are
 * {@code long} pointers to the native object.
 */
public final class EventManagerMethods {


	public static native long _watchObject(WatchCallback watchCallback, int databaseId, int classId, int objectId, short memberId, int receiveWatchedObjectMode,
	        long database);

	public static native long _watchExtent(WatchCallback watchCallback, int clusterId, String selectString, String programmerString, long database);

	/**
	 * Supplies the literal "PtJava" as programmerString, so every caller of this overload passes
	 * that same value.
	 */
	public static long _watchExtent(WatchCallback watchCallback, int clusterId, String selectString, long database) {
		return _watchExtent(watchCallback, clusterId, selectString, "PtJava", database);
	}

	public static native long _watchRoot(WatchCallback watchCallback, int databaseId, String rootClassName, long database);

	public static native void _beginBulkUnwatch(long database);

	public static native void _endBulkUnwatch(long database);

	public static native void _unwatch(long watch);

	public static native void _delWatch(long watch);

	public static native long _progress(ProgressCallback progressCallback, long database, long progressHandle);

	public static native void _unprogress(long progress);

	public static native void _delProgress(long progress);

}
