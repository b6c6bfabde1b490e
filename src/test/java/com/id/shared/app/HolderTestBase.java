package com.id.shared.app;

import com.id.shared.FileProperties;

import com.midaza.odmg.Database;
import com.midaza.odmg.Transaction;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;

/**
 * Each test gets a database of its own in target/test-databases, named by the properties TestDB
 * and PropertyDB of a property file of its own, and opened through DatabaseHolder.openIdent;
 * what the test leaves open is closed after it.
 */
public abstract class HolderTestBase {

	protected final DatabaseHolder holder = DatabaseHolder.sharedInstance();
	protected File file;
	protected String url;
	protected Database db;

	@BeforeEach
	void createAndOpen(TestInfo test) throws Exception {
		String name = "holder." + getClass().getSimpleName() + "." + test.getTestMethod().get().getName();
		file = new File("target/test-databases", name);
		file.delete();
		url = "fastobjects://LOCAL/" + file.getPath();
		Properties props = new Properties();
		props.put("schema", "test");
		Database.create(url, props);
		File settings = new File("target/test-databases", name + ".properties");
		Files.write(settings.toPath(), ("TestDB=" + url + "\nPropertyDB=" + url + "\n").getBytes());
		FileProperties.setFileName(settings.getPath());
		db = holder.openIdent("TestDB");
	}

	@AfterEach
	void close() {
		while (db.isOpen()) {
			holder.close(db);
		}
	}

	/** The holder's transaction of the calling thread, begun. */
	protected Transaction begin() {
		Transaction t = holder.getTransaction(db);
		t.begin();
		return t;
	}

	/** Closes the database as often as it was opened and opens it again. */
	protected void reopen() {
		close();
		db = holder.openIdent("TestDB");
	}
}
