/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the calls of
 * com.midaza.rt.backend.poet.BlobMethods. It grants no licence of any kind.
 */
package standin.engine;

/**
 * Blobs and storages (see Blob).
 */
final class BlobMethods {

	private BlobMethods() {
	}

	static long _construct(long txn, long session, short flags) {
		Session s = Session.of(session);
		return Engine.handle(new Blob(s.store.allocate(s), new byte[0]));
	}

	static long _duplicate(long txn, long blob) {
		Blob b = Blob.of(blob);
		Txn t = Txn.of(txn);
		return Engine.handle(new Blob(t.store().allocate(t.session), b.data.clone()));
	}

	static void _dispose(long txn, long blob) {
		Engine.release(blob);
	}

	static void _flush(long txn, long blob) {
	}

	static void _deleteStorage(long txn, long blob) {
		Blob.of(blob).setSize(0);
	}

	static long _getObjectId(long txn, long blob) {
		return Blob.of(blob).id;
	}

	static int _getSize(long txn, long blob) {
		return Blob.of(blob).data.length;
	}

	static void _setSize(long txn, long blob, int size) {
		Blob.of(blob).setSize(size);
	}

	/** Reads up to buffer.length bytes from offset; -1 at the end. */
	static int _read(long txn, long blob, int offset, byte[] buffer) {
		byte[] data = Blob.of(blob).data;
		if (offset >= data.length && buffer.length > 0) {
			return -1;
		}
		int n = Math.min(buffer.length, data.length - offset);
		System.arraycopy(data, offset, buffer, 0, n);
		return n;
	}

	static int _write(long txn, long blob, int offset, byte[] buffer) {
		Blob b = Blob.of(blob);
		if (offset + buffer.length > b.data.length) {
			b.setSize(offset + buffer.length);
		}
		System.arraycopy(buffer, 0, b.data, offset, buffer.length);
		return buffer.length;
	}

	static void _setReadAhead(long txn, long blob, short readAhead) {
		Blob.of(blob).readAhead = readAhead;
	}

	static int _getReadAhead(long txn, long blob) {
		return Blob.of(blob).readAhead;
	}
}
