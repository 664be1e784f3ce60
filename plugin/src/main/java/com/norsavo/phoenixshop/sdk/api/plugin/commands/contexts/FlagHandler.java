/*
 * Declares flag queries for command input: a presence check by flag name, plus lookups that take a
 * flag name and a second argument. There are overloads for String and the boxed numeric types, and
 * Number-accepting variants named after their result type.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts;

public interface FlagHandler {
    boolean hasFlag(String flag);

    String getFlagValue(String flag, String value);
    Integer getFlagValue(String flag, Integer value);
    Long getFlagValue(String flag, Long value);
    Float getFlagValue(String flag, Float value);
    Double getFlagValue(String flag, Double value);

    Integer getIntFlagValue(String flag, Number number);
    Long getLongFlagValue(String flag, Number number);
    Float getFloatFlagValue(String flag, Number number);
    Double getDoubleFlagValue(String flag, Number number);
    Double getFlagValue(String flag, Number number);
}
