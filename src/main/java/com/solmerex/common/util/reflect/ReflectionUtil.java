package com.solmerex.common.util.reflect;

import java.lang.reflect.Field;
import java.util.Collection;

import org.springframework.core.ResolvableType;

public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    public static Class<?> getCollectionTypeParamFromField(final Field field) {
        if (Collection.class.isAssignableFrom(field.getType())) {
            // The element type as the field declares it, directly or through a collection
            // subclass. A wildcard or type variable resolves to its bound, a nested generic to its
            // raw class, and a raw collection to null.
            return ResolvableType.forField(field).asCollection().resolveGeneric(0);
        }
        // Non-collection fields yield null rather than an exception.
        return null;
    }
}
