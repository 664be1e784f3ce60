/*
 * Wraps a string that the JDK basic decoder has already accepted; the constructor is private, so
 * instances come only from fromString, which throws IllegalArgumentException for input that fails
 * to decode.
 */
package com.norsavo.phoenixshop.lib.common.utils.objects;

import org.apache.commons.lang.Validate;

public class Base64 {
    private final String base64;

    public static boolean isValid(String str) {
        java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
        try {
            decoder.decode(str);
            return true;
        }
        catch (IllegalArgumentException iae) {
            return false;
        }
    }

    public static Base64 fromString(String str) {
        Validate.isTrue(isValid(str), "String is not base64");
        return new Base64(str);
    }

    private Base64(String base64) {
        this.base64 = base64;
    }

    public String decode() {
        // The decoded bytes become text in the platform default charset.
        return new String(java.util.Base64.getDecoder().decode(base64));
    }

    @Override
    public String toString() {
        return base64;
    }
}
