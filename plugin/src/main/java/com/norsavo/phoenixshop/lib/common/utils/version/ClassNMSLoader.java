/*
 * Builds a server-version-specific implementation of an interface by reflection. The class name is
 * made from the running server version, an optional subpackage and the interface's simple name
 * followed by "Impl", and then the public constructor matching the given parameter types is
 * invoked. Every shorter load overload passes empty or single-element arrays into the
 * four-argument form. Resolved constructors are kept in a static map, so each key is looked up
 * only once. Any failure prints its stack trace and returns null instead of throwing.
 */
package com.norsavo.phoenixshop.lib.common.utils.version;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ClassNMSLoader {
    private static final Map<String, Constructor<?>> constructorCache = new HashMap<>();

    public static <T> T load(Class<T> interfaceClass) {
        return load(interfaceClass, "", new Class[0], new Object[0]);
    }

    public static <T> T load(Class<T> interfaceClass, String nmsClass) {
        return load(interfaceClass, nmsClass, new Class[0], new Object[0]);
    }

    public static <T> T load(Class<T> interfaceClass, Class<?> constructorParameterType, Object param) {
        return load(interfaceClass, "", constructorParameterType, param);
    }

    public static <T> T load(Class<T> interfaceClass, String nmsClass, Class<?> constructorParameterType, Object param) {
        return load(interfaceClass, nmsClass, new Class[]{ constructorParameterType }, new Object[]{ param });
    }

    public static <T> T load(Class<T> interfaceClass, Class<?>[] paramTypes, Object[] params) {
        return load(interfaceClass, "", paramTypes, params);
    }

    public static <T> T load(Class<T> interfaceClass, String nmsClass, Class<?>[] paramTypes, Object[] params) {
        String cacheKey = generateCacheKey(interfaceClass, nmsClass, paramTypes);
        Constructor<?> interfaceImplConstructor = ClassNMSLoader.constructorCache.get(cacheKey);

        if (interfaceImplConstructor == null) {
            try {
                // Enum concatenation uses the constant name. For example, on v1_21_R3 with
                // subpackage "shop" and interface Foo, this loads
                // com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.shop.FooImpl. If getCurrent
                // throws for an unsupported server, the catch below turns that into null.
                Class<?> nmsClassLoaded = Class.forName("com.norsavo.phoenixshop.lib.common.nms." + ServerVersion.getCurrent() + (nmsClass.isEmpty() ? "" : "." + nmsClass) + "." + interfaceClass.getSimpleName() + "Impl");
                interfaceImplConstructor = nmsClassLoaded.getConstructor(paramTypes);
                // The constructor is cached only after a successful lookup, so a failed lookup is
                // tried again on every call.
                ClassNMSLoader.constructorCache.put(cacheKey, interfaceImplConstructor);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        try {
            // The params must match paramTypes in count and order. An exception thrown inside the
            // constructor also ends in null.
            return (T) interfaceImplConstructor.newInstance(params);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String generateCacheKey(Class<?> interfaceClass, String nmsClass, Class<?>[] paramTypes) {
        // Parameter types enter the key only as Arrays.hashCode. An empty array always hashes to
        // 1, so every no-argument load of Foo with no subpackage shares one key.
        return interfaceClass.getName() + nmsClass + Arrays.hashCode(paramTypes);
    }
}
