package com.midaza.jdo;

import com.midaza.jdo.admin.DatabaseAdministration;
import com.midaza.jdo.example.Employee;
import com.midaza.jdo.example.Person;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;

/**
 * Each test gets a database of its own, created through DatabaseAdministration in
 * target/test-databases and opened through a factory URL; the stand-in engine keeps it there.
 */
abstract class DatabaseTestBase {

	String url;
	PersistenceManagerFactory pmf;
	private final List<PersistenceManager> managers = new ArrayList<>();

	@BeforeEach
	void createDatabase(TestInfo test) {
		File file = new File("target/test-databases",
				getClass().getSimpleName() + "." + test.getTestMethod().get().getName());
		file.delete();
		url = "fastobjects://LOCAL/" + file.getPath();
		Properties props = new Properties();
		props.put("schema", "test");
		DatabaseAdministration.create(url, props);
		pmf = factory(url);
	}

	@AfterEach
	void closeManagers() {
		for (PersistenceManager pm : managers) {
			if (!pm.isClosed()) {
				if (pm.currentTransaction().isActive()) {
					pm.currentTransaction().rollback();
				}
				pm.close();
			}
		}
		pmf.close();
	}

	/** The database file of the test's URL. */
	String file() {
		return url.substring("fastobjects://LOCAL/".length());
	}

	/** The names of the persons a factory reads, in a transaction that is rolled back. */
	static List<String> persons(PersistenceManagerFactory factory) {
		PersistenceManager pm = factory.getPersistenceManager();
		try {
			pm.currentTransaction().begin();
			return names(pm.getExtent(Person.class, true).iterator());
		} finally {
			pm.currentTransaction().rollback();
			pm.close();
		}
	}

	static PersistenceManagerFactory factory(String url) {
		PersistenceManagerFactory factory = PersistenceManagerFactories.getFactory();
		factory.setConnectionURL(url);
		return factory;
	}

	/** A new persistence manager with its transaction begun. */
	PersistenceManager open() {
		PersistenceManager pm = pmf.getPersistenceManager();
		managers.add(pm);
		pm.currentTransaction().begin();
		return pm;
	}

	static void commitAndBegin(PersistenceManager pm) {
		pm.currentTransaction().commit();
		pm.currentTransaction().begin();
	}

	/** Stores the objects in one transaction and gives their object ids. */
	List<Object> store(Object... objects) {
		PersistenceManager pm = open();
		List<Object> ids = new ArrayList<>();
		for (Object o : objects) {
			pm.makePersistent(o);
			ids.add(pm.getObjectId(o));
		}
		pm.currentTransaction().commit();
		pm.close();
		return ids;
	}

	/** Ann 31 and Bob 45, and the employees Cid 28 and Dan 52. */
	static Object[] people() {
		return new Object[] { new Person("Ann", 31), new Person("Bob", 45), new Employee("Cid", 28, "Acme"),
				new Employee("Dan", 52, "Initech") };
	}

	static List<String> names(Iterator<?> persons) {
		List<String> names = new ArrayList<>();
		while (persons.hasNext()) {
			names.add(((Person) persons.next()).getName());
		}
		return names;
	}

	static List<String> names(Collection<?> persons) {
		return names(persons.iterator());
	}
}
