/*
 * Maps a ULID attribute to one column and leaves all conversion to ULIDJavaType.INSTANCE. A read
 * fetches the column as the class that getColumnClass names and wraps it, and a write unwraps the
 * value to that class. Both check ULIDJavaType's static dialect flag at call time, so reads and
 * writes agree on UUID or text only while that flag stays the same.
 */
package com.solmerex.common.types.ulid;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.EnhancedUserType;

/**
 * Hibernate user type for ULID columns, usable as {@code @Type(ULIDType.class)}. The column value
 * is read and written in the form ULIDJavaType chose for the dialect.
 */
public class ULIDType implements EnhancedUserType<ULID> {

	@Override
	public int getSqlType() {
		return ULIDJavaType.getSqlType();
	}

	@Override
	public Class<ULID> returnedClass() {
		return ULID.class;
	}

	@Override
	public boolean equals(ULID x, ULID y) {
		return Objects.equals(x, y);
	}

	@Override
	public int hashCode(ULID x) {
		return Objects.hashCode(x);
	}

	@Override
	public ULID nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner)
			throws SQLException {
		// JDBC returns null for a SQL NULL column, and wrap turns that null into a null ULID.
		return ULIDJavaType.INSTANCE.wrap(rs.getObject(position, ULIDJavaType.getColumnClass()), null);
	}

	@Override
	public void nullSafeSet(PreparedStatement st, ULID value, int index, SharedSessionContractImplementor session)
			throws SQLException {
		Object columnValue = ULIDJavaType.INSTANCE.unwrap(value, ULIDJavaType.getColumnClass(), null);
		if (columnValue == null) {
			// setNull needs a JDBC type: VARCHAR is used for text columns and OTHER for native
			// UUID columns.
			st.setNull(index, getSqlType() == Types.VARCHAR ? Types.VARCHAR : Types.OTHER);
		} else {
			st.setObject(index, columnValue);
		}
	}

	@Override
	public ULID deepCopy(ULID value) {
		// ULID is immutable.
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(ULID value) {
		// Returned as it is because ULID is Serializable and immutable, so the cache needs no
		// copy.
		return value;
	}

	@Override
	public ULID assemble(Serializable cached, Object owner) {
		return (ULID) cached;
	}

	@Override
	public String toSqlLiteral(ULID value) {
		// The quoted text is either the UUID text or the 26-character ULID text, depending on the
		// column form in use.
		return "'" + ULIDJavaType.INSTANCE.unwrap(value, ULIDJavaType.getColumnClass(), null) + "'";
	}

	@Override
	public String toString(ULID value) {
		return ULIDJavaType.INSTANCE.toString(value);
	}

	@Override
	public ULID fromStringValue(CharSequence sequence) {
		return ULIDJavaType.INSTANCE.fromString(sequence);
	}
}
