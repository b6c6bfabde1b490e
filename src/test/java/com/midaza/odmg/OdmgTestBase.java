package com.midaza.odmg;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;

/**
 * Each test gets a database of its own, created through Database.create in target/test-databases
 * and opened read-write; whatever the test leaves open is closed after it.
 */
public abstract class OdmgTestBase {

	protected String url;
	protected Database db;

	@BeforeEach
	void createAndOpen(TestInfo test) throws Exception {
		File file = new File("target/test-databases",
				"odmg." + getClass().getSimpleName() + "." + test.getTestMethod().get().getName());
		file.delete();
		url = "fastobjects://LOCAL/" + file.getPath();
		Properties props = new Properties();
		props.put("schema", "test");
		Database.create(url, props);
		db = new Database();
		db.open(url, Database.OPEN_READ_WRITE);
	}

	@AfterEach
	void close() throws Exception {
		if (db.isOpen()) {
			db.close();
		}
	}

	/** A new transaction of the calling thread, begun. */
	protected Transaction begin() {
		Transaction t = new Transaction(db);
		t.begin();
		return t;
	}

	/** Runs the work in a transaction of a new thread and gives what it returns or throws. */
	static Object inOtherThread(java.util.concurrent.Callable<Object> work) throws Exception {
		Object[] result = new Object[1];
		Thread thread = new Thread(() -> {
			try {
				result[0] = work.call();
			} catch (Throwable t) {
				result[0] = t;
			}
		});
		thread.start();
		thread.join();
		return result[0];
	}
}
