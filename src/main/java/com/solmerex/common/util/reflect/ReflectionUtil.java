package com.solmerex.common.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import org.springframework.core.ResolvableType;

public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    public static Class<?> getCollectionTypeParamFromField(final Field field) {
        if (Collection.class.isAssignableFrom(field.getType())) {
            final Type fieldGenericType = field.getGenericType();
            // A collection subclass yields the element type it declares, a raw collection null.
            if (!(fieldGenericType instanceof ParameterizedType)) {
                return ResolvableType.forField(field).asCollection().resolveGeneric(0);
            }
            final ParameterizedType parametrizedFieldType = (ParameterizedType) fieldGenericType;
            // A wildcard or type variable resolves to its bound, a nested generic to its raw class.
            return ResolvableType.forType(parametrizedFieldType.getActualTypeArguments()[0]).resolve();
        }
        // Non-collection fields yield null rather than an exception.
        return null;
    }
}
