package com.midaza.jdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaza.jdo.example.Person;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * Databases, storing, reading, deleting, extents and named objects, through the public API down to
 * the stand-in engine.
 */
class DatabaseJobsTest extends DatabaseTestBase {

	@Test
	void databaseIsCreatedOpenedAndClosedAndAMissingOneIsNotFound() {
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.close();
		pmf.close();
		PersistenceManagerFactory missing = factory(url + ".missing");
		assertThrows(DatabaseNotFoundException.class, missing::getPersistenceManager);
	}

	@Test
	void storedObjectsAreReadBackInANewManagerAfterReopeningAndInAnotherProcess() throws Exception {
		Person ann = new Person("Ann", 31);
		Person bob = new Person("Bob", 45);
		bob.setFriend(ann);
		Object bobId = store(ann, bob).get(1);
		for (int i = 0; i < 2; i++) {
			Person read = (Person) open().getObjectById(bobId, true);
			assertEquals("Bob", read.getName());
			assertEquals(45, read.getAge());
			assertEquals("Ann", read.getFriend().getName());
			closeManagers();
			pmf = factory(url);
		}
		Process reader = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp",
				System.getProperty("java.class.path"), getClass().getName(), url).redirectErrorStream(true).start();
		String output = new String(reader.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, reader.waitFor(), output);
		assertEquals("[Ann, Bob]", output.trim());
	}

	/** Prints the names of the persons in the database at the URL given. */
	public static void main(String[] args) {
		PersistenceManagerFactory factory = factory(args[0]);
		PersistenceManager pm = factory.getPersistenceManager();
		pm.currentTransaction().begin();
		System.out.println(names(pm.getExtent(Person.class, true).iterator()));
		pm.currentTransaction().commit();
		pm.close();
		factory.close();
	}

	@Test
	void rollbackLeavesNothingBehind() {
		PersistenceManager pm = open();
		pm.makePersistent(new Person("Eve", 20));
		pm.currentTransaction().rollback();
		pm.currentTransaction().begin();
		assertEquals(List.of(), names(pm.getExtent(Person.class, true).iterator()));
	}

	@Test
	void deletedObjectIsGoneFromItsExtentAndFromLookupById() {
		List<Object> ids = store(new Person("Ann", 31), new Person("Bob", 45));
		PersistenceManager pm = open();
		pm.deletePersistent(pm.getObjectById(ids.get(0), true));
		commitAndBegin(pm);
		assertEquals(List.of("Bob"), names(pm.getExtent(Person.class, true).iterator()));
		assertThrows(NoSuchObjectException.class, () -> open().getObjectById(ids.get(0), true));
	}

	@Test
	void extentsIterateWithAndWithoutSubclassesAndSearchKeysThroughExtents() {
		store(people());
		PersistenceManager pm = open();
		Extent persons = pm.getExtent(Person.class, true);
		assertEquals(List.of("Ann", "Bob", "Cid", "Dan"), names(persons.iterator()));
		assertEquals(List.of("Ann", "Bob"), names(pm.getExtent(Person.class, false).iterator()));
		assertEquals(List.of("Cid"), names(Extents.iterator(persons, "name", "Cid", true)));
		assertEquals(List.of("Ann", "Bob"), names(Extents.iterator(persons, "age", 30, 50, true, true, true)));
		Iterator byAge = Extents.iterator(persons, "age", true);
		assertTrue(Extents.findKey(byAge, 45));
		assertEquals(List.of("Bob", "Dan"), names(byAge));
	}

	@Test
	void namedObjectIsFoundByItsName() {
		PersistenceManager pm = open();
		PersistenceManagers.makePersistent(pm, new Person("Fay", 40), "boss");
		pm.currentTransaction().commit();
		pm = open();
		assertEquals("Fay", ((Person) PersistenceManagers.findObject(pm, "boss")).getName());
		assertThrows(ObjectNameNotFoundException.class, () -> PersistenceManagers.findObject(open(), "nobody"));
	}
}
