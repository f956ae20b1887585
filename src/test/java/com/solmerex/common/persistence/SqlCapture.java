package com.solmerex.common.persistence;

import org.hibernate.resource.jdbc.spi.StatementInspector;

/**
 * Keeps the last SQL statement Hibernate prepared, and with the "abort" flag stops it there, so a
 * dialect's rendering can be shown without running the statement.
 */
public class SqlCapture implements StatementInspector {

	public static volatile String last;
	public static volatile boolean abort;

	@Override
	public String inspect(String sql) {
		last = sql;
		if (abort) {
			throw new IllegalStateException("captured");
		}
		return sql;
	}
}
