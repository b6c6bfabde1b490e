package com.id.persistence.entitymanager;

import java.util.Map;
import java.util.Objects;

public final class EntityManagerUtils {

	private EntityManagerUtils() {

		// util class
	}

	/**
	 * Classifies the URL by prefix: 0 for SQL Server (plain or jTDS driver), 1 for Derby, 2 for
	 * Oracle. A missing or any other URL throws IllegalStateException.
	 */
	public static synchronized int getDatabaseType(final Map<String, String> config) {

		Objects.requireNonNull(config, "configuration must not be null");

		final Object value = config.get("hibernate.connection.url");
		if (value == null) {
			throw new IllegalStateException("No database url found in given configuration.");
		}
		final String url = String.valueOf(value);

		if (url.startsWith("jdbc:sqlserver")) {
			return 0;
		}
		if (url.startsWith("jdbc:jtds:sqlserver")) {
			return 0;
		}
		if (url.startsWith("jdbc:oracle")) {
			return 2;
		}
		if (url.startsWith("jdbc:derby")) {
			return 1;
		}
		throw new IllegalStateException("Unsupported connection url: " + url);
	}
}
