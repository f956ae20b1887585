/*
 * Logs the given Hibernate dialect at debug level, then passes it to the static ULIDJavaType.init.
 */
package com.solmerex.common.types.ulid;

import org.hibernate.dialect.Dialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ULIDJavaTypeSetup {

	private static final Logger LOGGER = LoggerFactory.getLogger(ULIDJavaTypeSetup.class);

	public void initSettings(Dialect dialect) {
		LOGGER.debug("Initializing ULID with dialect: " + dialect);
		ULIDJavaType.init(dialect);
	}
}
