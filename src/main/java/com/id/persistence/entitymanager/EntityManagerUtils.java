package com.id.persistence.entitymanager;

import com.id.persistence.PersistenceConst;

import java.util.Map;
import java.util.Objects;

public final class EntityManagerUtils {

	private EntityManagerUtils() {

		// util class
	}

	/**
	 * Classifies the URL by prefix: PersistenceConst.DATABASE_SQLSERVER for SQL Server (plain or
	 * jTDS driver), DATABASE_DERBY for Derby, DATABASE_ORACLE for Oracle. A missing or any other
	 * URL throws IllegalStateException.
	 */
	public static synchronized int getDatabaseType(final Map<String, String> config) {

		Objects.requireNonNull(config, "configuration must not be null");

		final Object value = config.get("hibernate.connection.url");
		if (value == null) {
			throw new IllegalStateException("No database url found in given configuration.");
		}
		final String url = String.valueOf(value);

		if (url.startsWith("jdbc:sqlserver")) {
			return PersistenceConst.DATABASE_SQLSERVER;
		}
		if (url.startsWith("jdbc:jtds:sqlserver")) {
			return PersistenceConst.DATABASE_SQLSERVER;
		}
		if (url.startsWith("jdbc:oracle")) {
			return PersistenceConst.DATABASE_ORACLE;
		}
		if (url.startsWith("jdbc:derby")) {
			return PersistenceConst.DATABASE_DERBY;
		}
		throw new IllegalStateException("Unsupported connection url: " + url);
	}
}
