/*
 * Stores a Person with blob and storage contents, or with a tag list and an attribute map, then
 * reads it back by object id through a separate call to open(). Each test then changes the
 * read-back instance, commits, and reads it once more to check that the change was written. The
 * first open() is committed without a begin, so these tests rely on open() returning a manager
 * whose transaction is already active.
 */
package com.midaza.jdo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midaza.jdo.example.Person;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import org.junit.jupiter.api.Test;

/**
 * Blobs, storages, and collection and map fields (tracked collections) of stored objects.
 */
class ObjectJobsTest extends DatabaseTestBase {

	/**
	 * Reads from offset 0 into an array sized by getSize() and decodes it as UTF-8, so a blob
	 * shortened with setSize gives back only its remaining bytes.
	 */
	private static String content(AbstractBlob blob) {
		byte[] bytes = new byte[blob.getSize()];
		blob.read(0, bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	void blobAndStorageAreWrittenReadBackAndResized() {
		PersistenceManager pm = open();
		Person gus = new Person("Gus", 33);
		// The Blob and the Storage are built on the same manager that later makes gus persistent
		// and commits.
		gus.setPhoto(new Blob(pm));
		gus.getPhoto().write(0, "photo bytes".getBytes(StandardCharsets.UTF_8));
		gus.setNotes(new Storage(pm));
		gus.getNotes().write(0, "notes".getBytes(StandardCharsets.UTF_8));
		pm.makePersistent(gus);
		Object id = pm.getObjectId(gus);
		pm.currentTransaction().commit();

		Person read = (Person) open().getObjectById(id, true);
		assertEquals("photo bytes", content(read.getPhoto()));
		assertEquals("notes", content(read.getNotes()));
		// Shortening the 11 bytes of "photo bytes" to 5 leaves "photo"; no variable holds the
		// manager that loaded read, so JDOHelper finds it for the commit.
		read.getPhoto().setSize(5);
		JDOHelper.getPersistenceManager(read).currentTransaction().commit();
		assertEquals("photo", content(((Person) open().getObjectById(id, true)).getPhoto()));
	}

	@Test
	void collectionAndMapFieldsAreStoredChangedAndReadBack() {
		Person hal = new Person("Hal", 60);
		hal.setTags(new ArrayList<>(List.of("a", "b")));
		hal.setAttributes(new HashMap<>(Map.of("k", "v")));
		// store returns a list of object ids, and its first element is taken as hal's id.
		Object id = store(hal).get(0);

		PersistenceManager pm = open();
		Person read = (Person) pm.getObjectById(id, true);
		assertEquals(List.of("a", "b"), read.getTags());
		assertEquals(Map.of("k", "v"), read.getAttributes());
		// The list and map are changed in place without any setter call, so the commit must pick
		// up changes made to these collection fields directly.
		read.getTags().add("c");
		read.getAttributes().put("k2", "v2");
		pm.currentTransaction().commit();

		read = (Person) open().getObjectById(id, true);
		assertEquals(List.of("a", "b", "c"), read.getTags());
		assertEquals(Map.of("k", "v", "k2", "v2"), read.getAttributes());
	}
}
