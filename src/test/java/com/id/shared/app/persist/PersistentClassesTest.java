/*
 * Tests the persistent classes of com.id.shared.app.persist on the database HolderTestBase gives
 * each test. The first test binds an instance of each class under a name, commits, reopens the
 * database and compares the fields read back through lookup. The others check the creation and
 * modification stamps set on commit, the list of the five latest modifying users, properties kept
 * as ID_Property objects in the property database, external links added once and deleted on
 * removal, and duplicate removal in PersistentIntSet.
 */
package com.id.shared.app.persist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.id.shared.app.HolderTestBase;
import com.id.shared.app.persist.book.Pschyrembel;
import com.id.shared.app.persist.version.DatabaseVersion;
import com.id.shared.app.persist.version.SearchableDatabaseVersion;
import com.midaza.odmg.Extent;
import com.midaza.odmg.Transaction;
import com.midaza.odmg.util.ArrayOfObject;

import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PersistentClassesTest extends HolderTestBase {

	@Test
	void thePersistentClassesAreStoredAndReadBackWithTheirFields() throws Exception {
		Transaction t = begin();
		// Takes the binding name of its owner and an ident number, read back below through
		// getConnectedPropertyBindingName and getIdentNr.
		ID_Property properties = new ID_Property("owner", "4711");
		properties.put("color", "red");
		db.bind(properties, "properties");
		// The width and height come back as the resolution text 640x480.
		Image image = new Image(new byte[] { 1, 2, 3 }, 640, 480, Image.IMAGE_PNG);
		image.addExternalLink(new ExternalLink("home", ExternalLink.EXTERNAL_LINK_TYPE_URL, "http://localhost/"));
		db.bind(image, "image");
		ProgramVersion version = new ProgramVersion("diacos", 1, 2, 3, 4, 99L);
		version.setSource("import");
		version.setBlockingLevel(2);
		version.setValid(true);
		db.bind(version, "version");
		TimeFrame frame = new TimeFrame();
		// The begin time is returned in the same text form it was given in.
		frame.setValidBeginnTime("2020.01.02:03:04:05");
		db.bind(frame, "frame");
		db.bind(new ValidityPeriod(new Date(1000), new Date(2000)), "period");
		db.bind(new Lock("0-1", "me"), "lock");
		db.bind(new PersistentIntSet(new int[] { 3, 5 }), "set");
		IntArrayWrapper ints = new IntArrayWrapper();
		ints.setArray(new int[] { 7, 8 });
		db.bind(ints, "ints");
		db.bind(new Pschyrembel("Fieber", "a", "b", null), "book");
		SearchableDatabaseVersion generations = new SearchableDatabaseVersion();
		DatabaseVersion generation = new DatabaseVersion();
		generation.setVersion("12.0");
		generation.setLanguages(3);
		generation.setUserModified(true);
		generations.setGenerations(new ArrayOfObject(new Object[] { generation }));
		db.bind(generations, "generations");
		ExCollectionOfObject collection = new ExCollectionOfObject(ExCollectionOfObject.COLL_ARRAY);
		// A Lock built with only an object id and held in the collection's array is found again
		// through the array.
		collection.getArray().add(new Lock("0-2"));
		db.bind(collection, "collection");
		t.commit();

		reopen();
		begin();
		properties = (ID_Property) db.lookup("properties");
		assertEquals("4711", properties.getIdentNr());
		assertEquals("owner", properties.getConnectedPropertyBindingName());
		assertEquals("red", properties.getAsString("color"));
		image = (Image) db.lookup("image");
		assertArrayEquals(new byte[] { 1, 2, 3 }, image.getRawData());
		assertEquals("640x480", image.getResolution());
		assertEquals(Image.IMAGE_PNG, image.getType());
		assertEquals("http://localhost/", image.getExternalLink(0).getLink());
		assertEquals(ExternalLink.EXTERNAL_LINK_TYPE_URL, image.getExternalLink(0).getLinkType());
		version = (ProgramVersion) db.lookup("version");
		assertEquals("1.2.3.4", version.getVersionAsString());
		assertEquals(99L, version.getDate());
		assertEquals("import", version.getSource());
		assertEquals(2, version.getBlockingLevel());
		assertTrue(version.isValid());
		assertEquals("2020.01.02:03:04:05", ((TimeFrame) db.lookup("frame")).getValidBeginnTime());
		assertEquals(2000L, ((ValidityPeriod) db.lookup("period")).thru().getTime());
		Lock lock = (Lock) db.lookup("lock");
		assertEquals("me", lock.get_RequesterID());
		assertEquals(Lock.LOCK_MODE_1, lock.get_LockMode());
		assertArrayEquals(new int[] { 3, 5 }, ((PersistentIntSet) db.lookup("set")).getIDs());
		assertArrayEquals(new int[] { 7, 8 }, ((IntArrayWrapper) db.lookup("ints")).getArray());
		Pschyrembel book = (Pschyrembel) db.lookup("book");
		assertEquals("Fieber", book.getSchlagwort());
		// addWingert("c") returns 3 on the book read back, which was built with a, b and null.
		assertEquals(3, book.addWingert("c"));
		generation = (DatabaseVersion) ((SearchableDatabaseVersion) db.lookup("generations")).getGenerations().get(0);
		assertEquals("12.0", generation.getVersion());
		assertEquals(3, generation.getLanguages());
		assertTrue(generation.isUserModified());
		assertEquals("0-2", ((Lock) ((ExCollectionOfObject) db.lookup("collection")).getArray().get(0)).get_LockedObjectOID());
	}

	@Test
	void theFirstWriteStampsTheCreationAndEveryLaterOneTheModification() throws Exception {
		Transaction t = begin();
		ProgramVersion version = new ProgramVersion("diacos");
		version.setFlag(32);
		db.bind(version, "version");
		t.commit();
		// The first commit initializes the object and records the JVM's user.name as creator, with
		// no modification user yet.
		assertTrue(version.isInitialized());
		// Flag 2 is unset after the first commit and is set once the stored object has been
		// changed.
		assertFalse(version.hasFlag(2));
		assertEquals(System.getProperty("user.name"), version.getCreationUser());
		assertNull(version.getModificationUser());

		reopen();
		t = begin();
		version = (ProgramVersion) db.lookup("version");
		// Changing major in a new transaction after reopening is the later write that sets the
		// modification stamps.
		version.setMajor(2);
		t.commit();
		t = begin();
		version = (ProgramVersion) db.lookup("version");
		assertTrue(version.hasFlag(2));
		assertEquals(System.getProperty("user.name"), version.getModificationUser());
		// Compared with >= because both stamps can fall within the same clock tick.
		assertTrue(version.getModificationDate().getTime() >= version.getCreationDate().getTime());
	}

	@Test
	void theModificationUsersKeepTheFiveLatest() {
		ProgramVersion version = new ProgramVersion("diacos");
		for (String user : new String[] { "a", "b", "c", "d", "e", "f" }) {
			version.setModificationUser(user);
		}
		version.setModificationUser("f");
		// Six different users and then f again leave f,e,d,c,b: newest first, five kept, and f at
		// the front is not added a second time.
		assertEquals("f,e,d,c,b", version.getModificationUser());
	}

	@Test
	void aUserWhoseNameBeginsTheLastUsersNameIsStillRecorded() {
		ProgramVersion version = new ProgramVersion("diacos");
		version.setModificationUser("anna");
		version.setModificationUser("ann");
		// ann is recorded although anna begins with it, so the repeat check compares whole names.
		assertEquals("ann,anna", version.getModificationUser());
	}

	@Test
	void propertiesOfAnObjectAreKeptInThePropertyDatabaseUntilTheLastIsRemoved() {
		Transaction t = begin();
		ProgramVersion version = new ProgramVersion("diacos");
		db.makePersistent(version);
		t.commit();

		assertNull(version.addProperty("color", "red"));
		// addProperty returns the previous value, null the first time.
		assertEquals("red", version.addProperty("color", "blue"));
		version.addProperty("size", "XL");
		Properties expected = new Properties();
		expected.put("color", "blue");
		expected.put("size", "XL");
		// getAllProperties returns the current pairs as a Properties object.
		assertEquals(expected, version.getAllProperties());

		assertEquals("blue", version.removeProperty("color"));
		assertEquals("XL", version.removeProperty("size"));
		assertTrue(version.getAllProperties().isEmpty());
		begin();
		// removeProperty returns the removed value, and once the last one is gone no ID_Property
		// is left in the database.
		assertEquals(0, new Extent(db, ID_Property.class).size());
	}

	@Test
	void aSimilarExternalLinkIsAddedOnceAndARemovedOneIsDeleted() {
		Transaction t = begin();
		ProgramVersion version = new ProgramVersion("diacos");
		version.addExternalLink(new ExternalLink("home", ExternalLink.EXTERNAL_LINK_TYPE_URL, "http://localhost/"));
		version.addExternalLink(new ExternalLink("home", ExternalLink.EXTERNAL_LINK_TYPE_URL, "http://localhost/"));
		version.addExternalLink(new ExternalLink("note", ExternalLink.EXTERNAL_LINK_TYPE_TEXT, "see above"));
		db.makePersistent(version);
		t.commit();
		// The two equal home links count once, so the version holds two links.
		assertEquals(2, version.getExternalLinkCount());

		t = begin();
		version.removeExternalLink(0);
		version.removeExternalLink(new ExternalLink("note", ExternalLink.EXTERNAL_LINK_TYPE_TEXT, "see above"));
		t.commit();
		// Links can be removed by index or by an equal ExternalLink; removing both leaves
		// getExternalLinks null rather than empty.
		assertNull(version.getExternalLinks());
		begin();
		// Removed links are deleted from the database, not only dropped from the version.
		assertEquals(0, new Extent(db, ExternalLink.class).size());
		assertNotNull(version.getCreationDate());
	}

	@Test
	void maintainKeepsOneOfARepeatedValue() {
		PersistentIntSet set = new PersistentIntSet(new int[] { 1, 1 });
		set.maintain(0);
		// maintain removes the repeated 1 and leaves a single element.
		assertArrayEquals(new int[] { 1 }, set.getIDs());
	}
}
