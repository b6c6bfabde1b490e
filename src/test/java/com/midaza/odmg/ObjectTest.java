/*
 * Stores shelves whose blob and collection fields are filled, commits, and reads them back by name
 * in a new transaction. One test writes bytes into a blob and compares them as UTF-8 text. The
 * other checks each collection's order and duplicates, then changes the set and the names map and
 * commits to see that the changes were kept.
 */
package com.midaza.odmg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.midaza.jdo.AbstractBlob;
import com.midaza.odmg.example.Shelf;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Blobs and the odmg.util collections as fields of stored objects.
 */
class ObjectTest extends OdmgTestBase {

	/**
	 * Reads the whole blob from offset 0 into an array of its size and decodes it as UTF-8.
	 */
	private static String content(AbstractBlob blob) {
		byte[] bytes = new byte[blob.getSize()];
		blob.read(0, bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	void blobIsWrittenAndReadBack() throws Exception {
		Transaction t = begin();
		Shelf shelf = new Shelf("s", 1);
		shelf.setPicture(new Blob(Blob.STANDARD));
		shelf.getPicture().write(0, "picture bytes".getBytes(StandardCharsets.UTF_8));
		db.bind(shelf, "shelf");
		t.commit();

		begin();
		assertEquals("picture bytes", content(((Shelf) db.lookup("shelf")).getPicture()));
	}

	@Test
	void collectionsAreStoredAndReadBackWithTheirIterators() throws Exception {
		Transaction t = begin();
		Shelf shelf = new Shelf("s", 1);
		Shelf x = new Shelf("x", 2);
		// x is passed twice, so the array, list and bag hold three entries and the set holds two;
		// the names map has one entry for "x".
		shelf.fill(x, new Shelf("y", 3), x);
		db.bind(shelf, "shelf");
		t.commit();

		begin();
		Shelf read = (Shelf) db.lookup("shelf");
		assertEquals("[x, y, x]", UtilCollectionsTest.list(read.getArray()).toString());
		assertEquals("[x, y, x]", UtilCollectionsTest.list(read.getList()).toString());
		assertEquals("[x, y, x]", UtilCollectionsTest.list(read.getBag()).toString());
		// The bag counts both copies of x, the first element of the array.
		assertEquals(2, read.getBag().occurrences(read.getArray().get(0)));
		// The set keeps x once, in the order it was first inserted.
		assertEquals("[x, y]", UtilCollectionsTest.list(read.getSet()).toString());
		Shelf y = (Shelf) read.getNames().get("y");
		assertEquals(3, y.getHeight());
		assertSame(y, read.getMap().get(y));
		read.getSet().add(new Shelf("z", 4));
		read.getNames().remove("x");
		// The changes are committed through the thread's current transaction, because the result
		// of the last begin was not kept.
		Transaction.current().commit();

		begin();
		read = (Shelf) db.lookup("shelf");
		assertEquals("[x, y, z]", UtilCollectionsTest.list(read.getSet()).toString());
		assertEquals(List.of("y"), UtilCollectionsTest.list(read.getNames().keySet()));
	}
}
