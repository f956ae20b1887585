/*
 * Builds and parses identifiers of the form SimpleClassName-id, taking the id either from a field
 * named id on an entity or from an explicit argument; the parser returns the numeric part after
 * the single separator.
 */
package com.solmerex.common.util.entity;

import org.springframework.security.util.FieldUtils;

public final class EntityIdHelper {

	public static final String SEPARATOR = "-";
	
	private EntityIdHelper() {
	}
	
	public static String getUniversalIdentifier(Object entity) {
		try {
			Object id = FieldUtils.getProtectedFieldValue("id", entity);
			if (id == null) {
				throw new IllegalArgumentException("The value of 'id' must not be null");
			}
			return entity.getClass().getSimpleName() + SEPARATOR + id.toString();
		}
		catch (Exception e) {
			// Wraps every failure from the try block, including the null-id exception thrown
			// above, and keeps it as the cause.
			throw new UnsupportedOperationException("Only beans with an 'id' field can have universal identifiers", e);
		}
	}
	
	public static String getUniversalIdentifier(Class<?> entityClass, Object id) {
		return getIdentifierPrefix(entityClass) + id;
	}
	
	public static String getIdentifierPrefix(Class<?> entityClass) {
		return entityClass.getSimpleName() + SEPARATOR;
	}
	
	public static Long getLongIdFromObjectId(String objectId) {
		// Splitting "Order-42" gives two parts and returns 42. An id text containing another
		// separator, such as a negative number, yields more than two parts and is rejected.
		String[] split = objectId.split(SEPARATOR);
		if (split.length != 2) {
			throw new IllegalArgumentException(objectId + " is not a valid object id");
		}
		long id;
		try {
			id = Long.parseLong(split[1]);
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException(objectId + " does not have a parsable long portion");
		}
		
		return id;
	}

}
