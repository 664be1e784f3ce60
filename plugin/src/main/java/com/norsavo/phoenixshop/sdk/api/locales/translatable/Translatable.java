/*
 * Static factories build the two concrete forms: keys, which are resolved later, and literals,
 * which carry their own text. In the shown subclasses, each transform returns a new instance
 * instead of changing the current one.
 */
package com.norsavo.phoenixshop.sdk.api.locales.translatable;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public abstract class Translatable implements Cloneable, Translation {
    /**
     * Sets a post-processor that adds the prefix in front; for example, prefix "> " turns "hi"
     * into "> hi". This replaces any post-processor the key already had.
     */
    public static Translatable concatenate(String prefix, Translatable key) {
        return key.postProcessor(str -> prefix + str);
    }

    public static Translatable concatenate(Translatable key, String suffix) {
        return key.postProcessor(str -> str + suffix);
    }

    public static Translatable key(String key, Object... arguments) {
        return new TranslationKey(key, arguments);
    }

    public static Translatable undefined() {
        return new TranslationKey("labels.undefined");
    }

    public static Translatable empty() {
        return new TranslationLiteral(new String[]{""});
    }

    public static Translatable literal(Object value) {
        return new TranslationLiteral(toArray(value));
    }

    /**
     * Copies the array, so later changes the caller makes to values do not reach the literal.
     */
    public static Translatable literal(String... values) {
        return new TranslationLiteral(Arrays.copyOf(values, values.length));
    }

    /**
     * For example, label("name") builds the key "labels.name".
     */
    public static Translatable label(String value) {
        return new TranslationKey("labels." + value);
    }

    /**
     * A String[] is returned without a copy, list elements are turned into strings, and any other
     * value becomes a one-element array; a null value throws.
     */
    private static String[] toArray(Object value) {
        if (value instanceof String[])
            return (String[]) value;
        if (value instanceof List)
            return ((List<?>) value).stream().map(Object::toString).toArray(String[]::new);
        return new String[]{value.toString()};
    }

    @Override
    public abstract boolean isEmpty();

    @Override
    public abstract Translatable postProcessor(Function<String, String> parser);

    @Override
    public abstract Translatable arguments(Object... arguments);

    @Override
    public abstract Translatable colorless();

    @Override
    public abstract Translatable lowercase();

    @Override
    public abstract String asString();

    @Override
    public abstract Translatable clone();
}
