/*
 * Splits a trailing K or M suffix off a number string, leaving the digits in num and the
 * multiplier in mod; call invoke before getMod, which is 0 until then.
 */
package com.norsavo.phoenixshop.sdk.core.internal;

public class NumberModifierParser {
    private String num;
    private boolean suffixes;
    private double mod;

    public NumberModifierParser(String num, boolean suffixes) {
        this.num = num;
        this.suffixes = suffixes;
    }

    public String getNum() {
        return num;
    }

    public double getMod() {
        return mod;
    }

    public NumberModifierParser invoke() {
        mod = 1;
        if (suffixes) {
            // Needs a non-empty num. With suffixes on, "2.5k" becomes num "2.5" and mod 1000; any
            // other last character leaves num unchanged with mod 1.
            switch (num.charAt(num.length() - 1)) {
                case 'K', 'k' -> {
                    mod = 1000;
                    num = num.substring(0, num.length() - 1);
                }
                case 'M', 'm' -> {
                    mod = 1000000;
                    num = num.substring(0, num.length() - 1);
                }
            }
        }
        return this;
    }
}
