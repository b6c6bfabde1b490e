package com.midaza.jdo.example;

import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.jdo.admin.DatabaseAdministration;

import java.io.File;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

/**
 * The example of the README: creates a database in the file given (target/example.db without
 * one), stores three persons, queries those older than 30 and reads one back by its object id in
 * a new persistence manager.
 */
public class Example {

	public static void main(String[] args) {
		String path = args.length > 0 ? args[0] : "target/example.db";
		new File(path).delete();
		String url = "fastobjects://LOCAL/" + path;
		Properties props = new Properties();
		props.put("schema", "example");
		DatabaseAdministration.create(url, props);
		PersistenceManagerFactory pmf = PersistenceManagerFactories.getFactory();
		pmf.setConnectionURL(url);

		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Person ann = new Person("Ann", 31);
		pm.makePersistent(ann);
		pm.makePersistent(new Person("Bob", 45));
		pm.makePersistent(new Person("Cid", 28));
		Object annId = pm.getObjectId(ann);
		pm.currentTransaction().commit();

		pm.currentTransaction().begin();
		Query query = pm.newQuery("org.odmg.OQL", "define extent persons for com.midaza.jdo.example.Person;"
				+ " select p from persons as p where p.age > $1 order by p.name");
		System.out.println("older than 30: " + query.execute(30));
		pm.currentTransaction().commit();
		pm.close();

		pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Person read = (Person) pm.getObjectById(annId, true);
		System.out.println("read back by id " + annId + ": " + read.getName() + ", " + read.getAge());
		pm.currentTransaction().commit();
		pm.close();
		pmf.close();
	}
}
