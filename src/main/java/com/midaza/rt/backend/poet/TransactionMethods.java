package com.midaza.rt.backend.poet;

/**
 * JNI bridge for PoetRT's Transaction native class. Handle parameters are
 * {@code long} pointers to the native object.
 */
public final class TransactionMethods {


	/**
	 * Static; identified by domainHandle, not by a transaction handle.
	 */
	public static native void _setName(String s, long domainHandle);

	/**
	 * ids, classes, slots and types are parallel arrays. The returned bytes unmarshal to the long[] that
	 * _releaseAllObjectHandles takes (see AbstractObjectReader.unmarshalL).
	 */
	public static native byte[] _getAll(int[] ids, int[] classes, short[] slots, int[] types, long domainHandle, long transaction);

	public static native void _setLock(int clusterId, int databaseId, short slot, int state, long lockManagerHandle, long transaction, int oid);

	/**
	 * Takes exactly the parameters of _setLock.
	 */
	public static native void _unsetLock(int clusterId, int databaseId, short slot, int state, long lockManagerHandle, long transaction, int oid);

	// begin, commit, abort, checkpoint and delete methods
	public static native long _assignNewObjectId(long parent, long classCollection);

	public static native int _begin(long handle);

	public static native int _beginShadowBatch(long handle);

	public static native void _commit(long handle);

	public static native void _abort(long handle);

	public static native void _checkpoint(long handle);

	public static native void _delete(int databaseId, int clusterId, short slot, int objectId, int cnt, long handle, long result);

	// constructor
	public static native long _construct(long domainHandle, int options, String starterPack, int defaultValues, int maxTries, int secondsToWaitForLocks, int milliSecondsToWaitForTries,
	        int minPrefetchSize, int maxPrefetchSize, String[] path, int prefetchPolicy, String[] ctx, int unitOfCommitSize, int isolationLevel, int transactionMode);

	// destructor
	public static native void _destruct(long handle);

	// auxiliary methods
	public static native void _releaseAllObjectHandles(long[] resultHandles, long parent, long classCollection);

	public static native void _dropObject(int clusterId, int databaseId, short slot, int objectId, long parent, long classCollection);

	public static native void _clearAccessPatternCache(long classCollectionHandle, long handle);

	public static native void _flushBatch(long handle);

	public static native void _makeAllReadConsistent(int[] ids, short[] databaseIds, long domainHandle, long transaction);

	// get methods for attributes of the class
	public static native long _getStartStamp(long handle);

	public static native long _getTimeStamp(long handle);

	public static native long _getSeal(long transactionHandle, long objectHandleHandle);

	/**
	 * sealCount and slotsIdsCount are passed apart from the array lengths.
	 */
	public static native int _verifySeals(int[] intArray, int[] intArray2, short[] clusterIds, long[] seals, byte[] sealVector, int[] intArray3, int sealCount, int slotsIdsCount, long handle, long trx);

	/**
	 * Static lookup by error code; needs no handle.
	 */
	public static native String _getErrorString(int errorCode);

}
