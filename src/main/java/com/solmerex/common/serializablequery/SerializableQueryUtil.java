/*
 * Static helpers that read facts about a query: whether it selects no fields, and which Java type
 * a query property yields when its path is followed by reflection from a root entity class. The
 * type walk steps through each path segment in turn and uses ReflectionUtil for collection fields.
 * An aggregate, scalar and collection function, applied in that order, may then replace the type
 * with their return types.
 */
package com.solmerex.common.serializablequery;

import com.solmerex.common.util.reflect.ReflectionUtil;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

/**
 * Query Utility class
 *
 */
public final class SerializableQueryUtil {

    private SerializableQueryUtil() {
    }

    /**
     * Null or empty fields means the query selects the root entity itself.
     */
    public static boolean isRootSelected(SerializableQuery serializableQuery) {
        List<QueryField> queryFields = serializableQuery.getQueryFields();
        return queryFields == null || queryFields.isEmpty();
    }

    /**
     * Returns null when the path is empty or when any segment has no field. For path [orders,
     * total], where orders is a List field, the walk moves to the class ReflectionUtil gives for
     * orders, then to the declared type of total.
     */
    public static Class<?> getPropertyType(QueryProperty queryProperty, Class<?> rootEntityClass) {
        String[] path = queryProperty.getPath();

        if (path == null || path.length == 0 || rootEntityClass == null) {
            return null;
        }

        Class<?> localClass = rootEntityClass;
        for (String pathComponent : path) {
            localClass = getClassAtPathComponent(localClass, pathComponent);
            if (localClass == null) {
                return null;
            }
        }

        AggregateFunction aggregateFunction = queryProperty.getAggregateFunction();
        if (aggregateFunction != null) {
            localClass = getClassInFunction(aggregateFunction.getReturnType(), localClass);
        }

        ScalarFunction scalarFunction = queryProperty.getScalarFunction();
        if (scalarFunction != null) {
            localClass = getClassInFunction(scalarFunction.getReturnType(), localClass);
        }

        CollectionFunction collectionFunction = queryProperty.getCollectionFunction();
        if (collectionFunction != null) {
            localClass = getClassInFunction(collectionFunction.getReturnType(), localClass);
        }

        return localClass;
    }

    private static Class<?> getClassAtPathComponent(Class<?> rootClass, String pathComponent) {
        Class<?> localClass = rootClass;

        Field declaredField = getDeclaredFieldRecursive(localClass, pathComponent);
        if (declaredField == null) {
            return null;
        }

        Class<?> fieldClass = declaredField.getType();
        // For a Collection field, the next class comes from
        // ReflectionUtil.getCollectionTypeParamFromField rather than the field's declared type; a
        // null from it ends the walk with null.
        if (Collection.class.isAssignableFrom(fieldClass)) {
            localClass = ReflectionUtil.getCollectionTypeParamFromField(declaredField);
        } else {
            localClass = fieldClass;
        }
        return localClass;
    }

    /**
     * Checks the class, then each superclass, stopping before Object, so inherited fields, private
     * ones included, are found; a missing field gives null, not an exception.
     */
    private static Field getDeclaredFieldRecursive(Class<?> localClass, String pathComponent) {
        try {
            return localClass.getDeclaredField(pathComponent);
        } catch (NoSuchFieldException e) {
            Class<?> superclass = localClass.getSuperclass();
            if (superclass != null && !Object.class.equals(superclass)) {
                return getDeclaredFieldRecursive(superclass, pathComponent);
            }
        }
        return null;
    }

    /**
     * A return type of Object keeps the input class, so the path's class passes through; any other
     * return type replaces it, and a null return type throws UnsupportedOperationException.
     */
    private static Class<?> getClassInFunction(Class<?> functionClass, Class<?> inputClass) {
        if (functionClass == null) {
            throw new UnsupportedOperationException();
        }
        return functionClass == Object.class ? inputClass : functionClass;
    }
}
