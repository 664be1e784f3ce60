/*
 * Null-tolerant helpers that test a value for emptiness and read a string as a yes/no flag.
 */
package com.norsavo.phoenixshop.sdk.utilities;

import java.util.Collection;

public class Objects {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }

        if (obj instanceof Object[]) {
            return ((Object[]) obj).length == 0;
        }

        if (obj instanceof Collection<?>) {
            return ((Collection<?>) obj).isEmpty();
        }

        // Anything else, such as a Map or a primitive array, is judged by whether its toString
        // text is empty.
        return obj.toString().isEmpty();
    }

    public static boolean isTruthy(String string) {
        if (string == null) return false;

        // The match is exact and case-sensitive, so "TRUE" or " yes" give false.
        return switch (string) {
            case "1", "true", "yes", "t", "y", "on" -> true;
            default -> false;
        };
    }

}
