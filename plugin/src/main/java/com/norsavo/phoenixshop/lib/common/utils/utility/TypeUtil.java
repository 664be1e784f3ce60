package com.norsavo.phoenixshop.lib.common.utils.utility;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * TypeUtil is a utility class that provides method to check if a type
 * is assignable for other type, supporting class, parameterized types.
 */
public class TypeUtil {

    /**
     * isAssignable checks whether a generic type is assignable by another
     * generic type.
     *
     * @param from class that represents a supertype type.
     * @param to class that represents a subtype type.
     * @return to class can be assigned by from class
     */
    public static boolean isAssignable(Type from, Type to) {
        if (from == null || to == null) {
            return false;
        }
        
        // Type equality catches identical parameterized types before the structural checks below.
        if (from.equals(to)) {
            return true;
        }

        if (from instanceof Class) {
            return isClassAssignable((Class<?>) from, to);
        }

        // Wildcards, type variables and generic arrays as from fall through to false.
        if (from instanceof ParameterizedType) {
            return isParameterizedTypeAssignable((ParameterizedType) from, to);
        }
        return false;
    }

    /**
     * isClassAssignable a Class can be assigned by a Type.
     *
     * @param from class that represents a supertype type.
     * @param to class that represents a subtype type.
     * @return to class can be assigned by from class
     */
    private static boolean isClassAssignable(Class<?> from, Type to) {
        // A raw class never accepts a parameterized to type, so List is not considered assignable
        // from List<String>.
        if (to instanceof Class) {
            return from.isAssignableFrom((Class<?>) to);
        }
        return false;
    }

    /**
     * isParameterizedTypeAssignable a ParameterizedType can be assigned by a Type.
     *
     * @param from parameterized type type.
     * @param to class that represents a subtype type.
     * @return to class can be assigned by from class
     */
    private static boolean isParameterizedTypeAssignable(ParameterizedType from, Type to) {
        if (to instanceof ParameterizedType) {
            ParameterizedType toParam = (ParameterizedType) to;

            Type[] fromArgs = from.getActualTypeArguments();
            Type[] toArgs = toParam.getActualTypeArguments();

            if (fromArgs.length != toArgs.length) {
                return false;
            }
            
            // Arguments are compared covariantly. For example, List<Number> is treated as
            // accepting List<Integer>, which Java generics themselves reject.
            for (int i = 0; i < fromArgs.length; i++) {
                if (!isAssignable(fromArgs[i], toArgs[i])) {
                    return false;
                }
            }

            // A raw type that is not a Class would throw ClassCastException here.
            return isClassAssignable((Class<?>) from.getRawType(), toParam.getRawType());
        }
        return false;
    }
}
