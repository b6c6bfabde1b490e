package com.midaza.odmg.example;

import com.midaza.odmg.Database;
import com.midaza.odmg.OQLQuery;
import com.midaza.odmg.Transaction;

import java.io.File;
import java.util.Properties;

/**
 * The ODMG example of the README: creates a database in the file given (target/odmg-example.db
 * without one), binds one shelf to a name and stores another, then queries the shelves taller
 * than 100 and looks the name up.
 */
public class OdmgExample {

	public static void main(String[] args) throws Exception {
		String path = args.length > 0 ? args[0] : "target/odmg-example.db";
		new File(path).delete();
		String url = "fastobjects://LOCAL/" + path;
		Properties props = new Properties();
		props.put("schema", "example");
		Database.create(url, props);

		Database db = new Database();
		db.open(url, Database.OPEN_READ_WRITE);
		Transaction t = new Transaction(db);
		t.begin();
		db.bind(new Shelf("Oak", 180), "oak");
		db.makePersistent(new Shelf("Pine", 90));
		t.commit();

		t.begin();
		OQLQuery q = new OQLQuery("define extent shelves for com.midaza.odmg.example.Shelf;"
				+ " select s from shelves as s where s.height > $1");
		q.bind(100);
		System.out.println("taller than 100: " + q.execute());
		System.out.println("named oak: " + db.lookup("oak"));
		t.commit();
		db.close();
	}
}
