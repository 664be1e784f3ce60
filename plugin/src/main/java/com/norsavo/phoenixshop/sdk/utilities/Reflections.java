package com.norsavo.phoenixshop.sdk.utilities;

import java.lang.reflect.Method;

/**
 * Utility class for checking and invoking methods via reflections.
 */
public class Reflections {

    /**
     * Checks whether the specified method is present or not
     * @param clazz The class expected to contain the method
     * @param methodName The method name expected to be within the class
     * @return {@code true} if the method is present, otherwise {@code false}
     */
    public static boolean hasMethod(Class<?> clazz, String methodName) {
        // Only methods declared on this exact class are checked. Inherited methods and parameter
        // types are ignored.
        for (Method method : clazz.getDeclaredMethods()) {
            if(method.getName().equals(methodName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the specified method is present or not
     * @param obj The object expected to contain the method
     * @param methodName The method name expected to be within the object
     * @return {@code true} if the method is present, otherwise {@code false}
     */
    public static boolean hasMethod(Object obj, String methodName) {
        if(obj == null) return false;

        return hasMethod(obj.getClass(), methodName);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeOrDefault(Object obj, String method, T defaultValue) {
        if (obj == null) {
            return defaultValue;
        }

        try {
            // getMethod finds only public methods, including inherited ones, with no parameters.
            Method m = obj.getClass().getMethod(method);
            m.setAccessible(true);
            // The cast is unchecked, so a wrong default type fails later at the caller.
            return (T) m.invoke(obj);
        } catch (NoSuchMethodException e) {
            return defaultValue;
        } catch (Exception e) {
            // Only a missing method yields the default. Failures thrown by the invoked method are
            // rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static <T> T invokeOrNull(Object obj, String method, Class<T> returnType) {
        if (obj == null) {
            return null;
        }

        try {
            Method m = obj.getClass().getMethod(method);
            m.setAccessible(true);
            Object result = m.invoke(obj);

            // A result of the wrong type, or null, is reported as null, the same as a missing
            // method.
            return returnType.isInstance(result) ? returnType.cast(result) : null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean invokeIfExists(Object obj, String methodName, Class<?>[] paramTypes, Object... args) {
        if (obj == null || methodName == null) {
            return false;
        }

        try {
            // Parameter types must match exactly, so passing Integer.class will not find an
            // int-parameter method.
            Method m = obj.getClass().getMethod(methodName, paramTypes);
            m.setAccessible(true);
            m.invoke(obj, args);

            return true;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
