/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.TransactionMethods. It grants no licence of any kind.
 */
package standin.engine;

import java.nio.ByteBuffer;

/**
 * Transactions, object ids, deletion and locks; see Txn.
 */
final class TransactionMethods {

	private TransactionMethods() {
	}

	static long _construct(long session, int lockOnRead, String accessPattern, int bufferSize, int swapOut,
			int optimistic, int shadow, int shadowIndex, int reconnect, String[] keys, int nKeys, String[] values,
			int nValues, int startStamp, int timeStamp) {
		return Engine.handle(new Txn(Session.of(session), lockOnRead, optimistic != 0));
	}

	static void _setName(String name, long txn) {
		Txn.of(txn);
	}

	/** Reads what other processes committed since. */
	static int _begin(long txn) {
		Txn t = Txn.of(txn);
		t.store().refresh();
		t.startStamp = t.store().state.commits;
		return 0;
	}

	static int _beginShadowBatch(long txn) {
		return 0;
	}

	static void _flushBatch(long txn) {
	}

	static void _commit(long txn) {
		Txn.of(txn).commit(false);
	}

	static void _checkpoint(long txn) {
		Txn.of(txn).commit(true);
	}

	/** Also a transaction whose connection was lost (and which its server aborted) can end. */
	static void _abort(long txn) {
		Engine.find(txn, Txn.class).abort();
	}

	static void _destruct(long txn) {
		Engine.find(txn, Txn.class).abort();
		Engine.release(txn);
	}

	/** A new object id: hVal in bits 32 to 47, lVal in the low 32 bits. */
	static long _assignNewObjectId(long session, long txn) {
		Txn t = Txn.of(txn);
		long oid = t.store().allocate(t.session);
		t.insert(oid);
		return oid;
	}

	static void _delete(int blk, int lVal, short hVal, int classId, int dependents, long session, long txn) {
		Client.of(Txn.of(txn).session).checkDelete();
		Txn.of(txn).delete(Store.oid(lVal, hVal), classId);
	}

	static void _setLock(int blk, int lVal, short hVal, int classId, long session, long txn, int mode) {
		Txn.of(txn).lock(Store.oid(lVal, hVal), classId, mode);
	}

	static void _unsetLock(int blk, int lVal, short hVal, int classId, long session, long txn, int mode) {
		Txn.of(txn).unlock(Store.oid(lVal, hVal));
	}

	/**
	 * Whether the objects can be read: a handle for each object that exists, 0 for one that does
	 * not, packed big-endian as the adapter unmarshals them.
	 */
	static byte[] _getAll(int[] blks, int[] lVals, short[] hVals, int[] classIds, long session, long txn) {
		Txn t = Txn.of(txn);
		ByteBuffer bytes = ByteBuffer.allocate(8 * lVals.length);
		for (int i = 0; i < lVals.length; i++) {
			long oid = Store.oid(lVals[i], hVals[i]);
			bytes.putLong(t.visible(oid) == null ? 0 : oid);
		}
		return bytes.array();
	}

	static void _releaseAllObjectHandles(long[] handles, long session, long txn) {
	}

	/** Fails with an optimistic error when one of the objects changed since it was read. */
	static void _makeAllReadConsistent(int[] lVals, short[] hVals, long session, long txn) {
		Txn t = Txn.of(txn);
		for (int i = 0; i < lVals.length; i++) {
			t.verifyRead(Store.oid(lVals[i], hVals[i]));
		}
	}

	static long _getSeal(long session, long txn) {
		return Txn.of(txn).store().state.commits + 1;
	}

	static long _getStartStamp(long txn) {
		return Txn.of(txn).startStamp;
	}

	static long _getTimeStamp(long txn) {
		return Txn.of(txn).store().state.commits;
	}

	static void _clearAccessPatternCache(long session, long txn) {
	}

	static void _dropObject(int blk, int lVal, short hVal, int classId, long session, long txn) {
	}
}
