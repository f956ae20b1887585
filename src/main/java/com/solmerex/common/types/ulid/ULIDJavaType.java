package com.solmerex.common.types.ulid;

import java.sql.Types;
import java.util.UUID;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.type.SqlTypes;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractClassJavaType;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.JdbcTypeIndicators;

/**
 * Hibernate Java type for ULID. After init, a dialect with a UUID column type stores the 128 bits
 * as a native UUID; any other dialect, and every dialect before init, stores the 26-character text.
 */
public class ULIDJavaType extends AbstractClassJavaType<ULID> {

	public static final ULIDJavaType INSTANCE = new ULIDJavaType();

	private static volatile boolean nativeUuid;

	public ULIDJavaType() {
		super(ULID.class);
	}

	public static void init(Dialect dialect) {
		nativeUuid = dialect instanceof PostgreSQLDialect || dialect instanceof SQLServerDialect;
	}

	/**
	 * SqlTypes.UUID when the 128 bits are stored natively, else VARCHAR.
	 */
	public static int getSqlType() {
		return nativeUuid ? SqlTypes.UUID : Types.VARCHAR;
	}

	/**
	 * The class of the column value: UUID or String.
	 */
	public static Class<?> getColumnClass() {
		return nativeUuid ? UUID.class : String.class;
	}

	@Override
	public JdbcType getRecommendedJdbcType(JdbcTypeIndicators context) {
		return context.getTypeConfiguration().getJdbcTypeRegistry().getDescriptor(getSqlType());
	}

	@Override
	public String toString(ULID value) {
		return value.toString();
	}

	@Override
	public ULID fromString(CharSequence string) {
		return string == null ? null : ULID.fromString(string);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <X> X unwrap(ULID value, Class<X> type, WrapperOptions options) {
		if (value == null) {
			return null;
		}
		if (ULID.class.isAssignableFrom(type)) {
			return (X) value;
		}
		if (UUID.class.isAssignableFrom(type)) {
			return (X) new UUID(value.getMostSignificantBits(), value.getLeastSignificantBits());
		}
		if (String.class.isAssignableFrom(type)) {
			return (X) value.toString();
		}
		throw unknownUnwrap(type);
	}

	@Override
	public <X> ULID wrap(X value, WrapperOptions options) {
		if (value == null) {
			return null;
		}
		if (value instanceof ULID) {
			return (ULID) value;
		}
		if (value instanceof UUID) {
			UUID uuid = (UUID) value;
			return new ULID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
		}
		if (value instanceof CharSequence) {
			return fromString((CharSequence) value);
		}
		throw unknownWrap(value.getClass());
	}
}
