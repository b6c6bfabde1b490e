/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: a blob handle. It grants no
 * licence of any kind.
 */
package standin.engine;

import java.util.Arrays;

/**
 * The content of a blob or storage while the program works with it; written into an object, it
 * is stored there (Store.BlobValue).
 */
final class Blob {

	final long id;
	byte[] data;
	short readAhead;

	Blob(long id, byte[] data) {
		this.id = id;
		this.data = data;
	}

	Blob(Store.BlobValue value) {
		this(value.id, value.data.clone());
	}

	static Blob of(long handle) {
		return Engine.get(handle, Blob.class);
	}

	Store.BlobValue value() {
		return new Store.BlobValue(id, data.clone());
	}

	void setSize(int size) {
		data = Arrays.copyOf(data, size);
	}
}
