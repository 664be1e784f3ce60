package com.norsavo.phoenixshop.lib.common.utils.typeresolver;

import java.lang.reflect.Type;

/**
 * Generic types as the configuration reader and writer need them, resolved by Guava's TypeToken.
 */
public class TypeResolver {

    /**
     * The raw class of a type: a class itself, the raw type of a parameterized type, the array
     * class of a generic array, or the bound of a type variable or wildcard; a primitive gives its
     * wrapper class, which is what the reader and writer compare against.
     */
    public static Class<?> resolveClass(Type type) {
        return com.google.common.reflect.TypeToken.of(type).wrap().getRawType();
    }

    /**
     * The base type as the subclass sees it, with its type variables resolved through the whole
     * hierarchy, e.g. ConfigAdapter&lt;Location, ConfigLocation&gt; for an adapter that extends
     * ConfigAdapter through another class. Throws IllegalArgumentException when sub does not
     * extend base.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Type reify(Class<?> base, Class<?> sub) {
        return com.google.common.reflect.TypeToken.of(sub).getSupertype((Class) base).getType();
    }
}
