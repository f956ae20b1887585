/*
 * Holds no state: each create call starts from fixed defaults and returns a new factory, which the
 * caller must close.
 */
package com.solmerex.common.persistence;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the "test" persistence unit on this machine's PostgreSQL (with PostGIS). DB_URL, DB_USER
 * and DB_PASSWORD come from system properties or the environment.
 */
public final class TestDatabase {

	private TestDatabase() {
	}

	static String setting(String name, String defaultValue) {
		// A system property wins over an environment variable of the same name, and the default
		// applies only when both are absent.
		String value = System.getProperty(name, System.getenv(name));
		return value == null ? defaultValue : value;
	}

	public static EntityManagerFactory create(Map<String, Object> overrides) {
		Map<String, Object> properties = new HashMap<>();
		properties.put("jakarta.persistence.jdbc.url", setting("DB_URL", "jdbc:postgresql://127.0.0.1:5432/test"));
		properties.put("jakarta.persistence.jdbc.user", setting("DB_USER", "postgres"));
		properties.put("jakarta.persistence.jdbc.password", setting("DB_PASSWORD", ""));
		properties.put("hibernate.dialect", "com.solmerex.common.util.dialects.PostgisDialect");
		properties.put("hibernate.hbm2ddl.auto", "create-drop");
		// Overrides go in last, so callers can replace any default, including the dialect and the
		// schema action.
		properties.putAll(overrides);
		return Persistence.createEntityManagerFactory("test", properties);
	}
}
