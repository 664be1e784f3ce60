package com.norsavo.phoenixshop.lib.common.utils.utility;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionUtil {
    /**
     * Declared fields made accessible once, keyed by owner class and field name.
     */
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    /**
     * Reads a declared field of the owner class, also a private one, from the target; a missing
     * or unreadable field throws IllegalStateException.
     */
    public static Object getField(Class<?> owner, String name, Object target) {
        try {
            return FIELDS.computeIfAbsent(owner.getName() + "#" + name, key -> {
                try {
                    Field field = owner.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException e) {
                    throw new IllegalStateException("No field \"" + name + "\" in " + owner.getName(), e);
                }
            }).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field \"" + name + "\" of " + owner.getName(), e);
        }
    }
}
