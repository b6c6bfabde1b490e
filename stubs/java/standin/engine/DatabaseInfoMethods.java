/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.DatabaseInfoMethods. It grants no licence of any kind.
 */
package standin.engine;

/**
 * The info of a database as it was when asked for: its commits stand for its transaction ids,
 * the objects its transactions wrote or deleted for its operation ids.
 */
final class DatabaseInfoMethods {

	private DatabaseInfoMethods() {
	}

	static final class Info {
		final long transactions;
		final long operations;
		final boolean replicated;
		final long created;
		final long modified;
		final long highestObjectId;

		Info(Store store) {
			store.refresh();
			Store.State s = store.state;
			transactions = s.commits;
			operations = s.admin.operations;
			replicated = !s.admin.replicas.isEmpty() || s.admin.replicaOf != null;
			created = s.created;
			modified = s.admin.modified;
			highestObjectId = s.objects.isEmpty() ? 0 : s.objects.lastKey();
		}
	}

	private static Info info(long handle) {
		return Engine.get(handle, Info.class);
	}

	static int _getTransactionId(long handle) {
		return (int) info(handle).transactions;
	}

	static int _getOperationId(long handle) {
		return (int) info(handle).operations;
	}

	static boolean _isReplicationEnabled(long handle) {
		return info(handle).replicated;
	}

	static void _getCreationTimeStamp(long handle, int[] date) {
		Administration.date(info(handle).created, date);
	}

	static void _getModificationTimeStamp(long handle, int[] date) {
		Administration.date(info(handle).modified, date);
	}

	static long _getHighestObjId(long handle) {
		return info(handle).highestObjectId;
	}
}
