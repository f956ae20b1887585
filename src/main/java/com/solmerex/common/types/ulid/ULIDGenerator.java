/*
 * Hibernate identifier generator that gives each new entity a fresh random ULID, ignoring the
 * session and the entity; batch insert support uses the interface default.
 */
package com.solmerex.common.types.ulid;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

public class ULIDGenerator implements IdentifierGenerator {

	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
		return ULID.randomULID();
	}

	@Override
	public boolean supportsJdbcBatchInserts() {
		return IdentifierGenerator.super.supportsJdbcBatchInserts();
	} // end supportsJdbcBatchInserts()
	
}
