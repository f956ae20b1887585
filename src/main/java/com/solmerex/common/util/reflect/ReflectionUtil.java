package com.solmerex.common.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    public static Class<?> getCollectionTypeParamFromField(final Field field) {
        if (Collection.class.isAssignableFrom(field.getType())) {
            final Type fieldGenericType = field.getGenericType();
            // Raw, wildcard or type-variable declarations make these casts throw
            // ClassCastException.
            final ParameterizedType parametrizedFieldType = (ParameterizedType) fieldGenericType;
            return (Class<?>) parametrizedFieldType.getActualTypeArguments()[0];
        }
        // Non-collection fields yield null rather than an exception.
        return null;
    }
}
