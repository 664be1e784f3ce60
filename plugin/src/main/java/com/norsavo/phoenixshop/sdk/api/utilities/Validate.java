package com.norsavo.phoenixshop.sdk.api.utilities;

/**
 * Argument checks that throw {@link IllegalArgumentException}: those of Commons Lang, plus
 * {@link #isFalse(boolean, String)}.
 */
public class Validate extends org.apache.commons.lang.Validate {

    public static void isFalse(boolean expression, String message) {
        isTrue(!expression, message);
    }
}
