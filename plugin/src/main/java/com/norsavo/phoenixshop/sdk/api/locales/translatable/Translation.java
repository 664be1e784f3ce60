package com.norsavo.phoenixshop.sdk.api.locales.translatable;

import java.util.function.Function;

/**
 * Interface for objects that can represent a translation.
 * Classes implementing this interface should provide mechanisms to create translations, process them, and retrieve key information.
 *
 */
public interface Translation {
    /**
     * Checks if the translation is empty.
     *
     * @return true if the translation is empty, false otherwise.
     */
    boolean isEmpty();

    /**
     * Sets a post-processing function for the translation.
     *
     * @param parser A function to process the final translation string.
     * @return A new instance of the translation with the post-processor applied.
     */
    Translation postProcessor(Function<String, String> parser);

    /**
     * Adds arguments to the translation.
     *
     * @param arguments Arguments to be substituted into the translation string.
     * @return A new instance of the translation with arguments applied.
     */
    Translation arguments(Object... arguments);

    /**
     * Returns a colorless version of the translation.
     *
     * @return A new instance of the translation without any colors or formatting.
     */
    Translation colorless();

    /**
     * Returns a lowercase version of the translation.
     *
     * @return A new instance of the translation in lowercase.
     */
    Translation lowercase();

    /**
     * Returns the translation's literal string.
     *
     * @return The translation's string key or literal value.
     */
    String asString();
}
