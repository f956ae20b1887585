/*
 * Hibernate Java type descriptor for OffsetDateTime that maps values to the JDBC
 * TIMESTAMP_WITH_TIMEZONE type and converts between OffsetDateTime, ZonedDateTime and ISO text.
 * unwrap turns a domain value into the type Hibernate asks for, and wrap reads it back. A null
 * input gives null in both directions, and any other type throws UnknownUnwrapTypeException.
 */
package com.solmerex.common.types.offsetDateTime;

import jakarta.persistence.TemporalType;

import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.hibernate.service.UnknownUnwrapTypeException;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractTemporalJavaType;
import org.hibernate.type.descriptor.java.TemporalJavaType;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.JdbcTypeIndicators;
import org.hibernate.type.spi.TypeConfiguration;

public class OffsetDateTimeJavaType extends AbstractTemporalJavaType<OffsetDateTime> {

    /**
     * Shared instance; the constructor stays public, so other instances can still be made.
     */
    public static final OffsetDateTimeJavaType INSTANCE = new OffsetDateTimeJavaType();

    public OffsetDateTimeJavaType() {
        super(OffsetDateTime.class);
    }

    @Override
    public JdbcType getRecommendedJdbcType(JdbcTypeIndicators context) {
        return context.getTypeConfiguration().getJdbcTypeRegistry().findDescriptor(Types.TIMESTAMP_WITH_TIMEZONE);
    }

    @Override
    public OffsetDateTime fromString(CharSequence string) {
        // Parses ISO-8601 text with an explicit offset; text with no offset makes
        // OffsetDateTime.parse throw.
        return string == null ? null : OffsetDateTime.parse(string);
    }

    @Override
    public <X> X unwrap(OffsetDateTime value, Class<X> type, WrapperOptions options) {

        if (value == null) {
            return null;
        }

        if (OffsetDateTime.class.isAssignableFrom(type)) {
            return (X) value;
        }

        if (ZonedDateTime.class.isAssignableFrom(type)) {

            // Keeps the instant but moves it into the JVM default zone, so the zone on the result
            // depends on the host settings.
            return (X) value.atZoneSameInstant(ZoneId.systemDefault());
        }

        if (String.class.isAssignableFrom(type)) {

            return (X) value.toString();
        }

        throw new UnknownUnwrapTypeException(type);
    }

    @Override
    public <X> OffsetDateTime wrap(X value, WrapperOptions options) {

        if (value == null) {
            return null;
        }

        if (value instanceof OffsetDateTime) {
            return (OffsetDateTime) value;
        }

        if (value instanceof ZonedDateTime) {
            // Keeps the zone's current offset and drops the region ID.
            return ((ZonedDateTime) value).toOffsetDateTime();
        }

        if (value instanceof String) {
            return fromString((String) value);
        }

        // Wrapping throws the unwrap exception type too, named with the class of the value that
        // was rejected.
        throw new UnknownUnwrapTypeException(value.getClass());
    }

    @Override
    public TemporalType getPrecision() {
        return TemporalType.TIMESTAMP;
    }

    /**
     * Hibernate resolves a TIMESTAMP-precision attribute through this; the type already is one.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected <X> TemporalJavaType<X> forTimestampPrecision(TypeConfiguration typeConfiguration) {
        return (TemporalJavaType<X>) this;
    }

}
