package com.norsavo.phoenixshop.sdk.api.locales.translatable;

import com.norsavo.phoenixshop.sdk.utilities.Colors;

import java.util.Arrays;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a translation with optional arguments and post-processing capabilities.
 *
 */
public class TranslationKey extends Translatable {
    /**
     * The key may be null, in which case isEmpty reports true.
     */
    @Getter
    private final String key;
    @Getter
    @Setter
    private Object[] arguments;
    @Getter
    @Setter
    private Function<String, String> postProcessor;

    /**
     * Creates a new TranslationKey instance with the distinct key specified.
     *
     * @param key   the label that identifies this translation key
     * @param arguments the arguments used to format this translation
     */
    protected TranslationKey(String key, Object... arguments) {
        // The arguments array is stored without copying, so changes the caller makes to it later
        // show up here.
        this.key = key;
        this.arguments = arguments;
        // The identity function is the default, so postProcessor is never null unless passed in or
        // set that way.
        this.postProcessor = (str) -> str;
    }

    /**
     * Creates a new TranslationKey instance with the distinct key specified.
     *
     * @param key   the label that identifies this translation key
     * @param postParser the post-parser used to parse the translation
     * @param arguments the arguments used to format this translation
     */
    protected TranslationKey(String key, Function<String, String> postParser, Object... arguments) {
        // A null postParser is stored as given and will fail when the translation is processed or
        // wrapped.
        this.key = key;
        this.arguments = arguments;
        this.postProcessor = postParser;
    }

    @Override
    public boolean isEmpty() {
        return key == null;
    }

    /**
     * @param parser the post-parser to process this translation context
     * @return a new translation context based off this one with a new post-parser
     */
    @Override
    public TranslationKey postProcessor(Function<String, String> parser) {
        // Replaces the current post-processor instead of chaining it, so earlier colorless or
        // lowercase steps are lost.
        return new TranslationKey(key, parser, arguments);
    }

    /**
     * @param arguments the arguments to format this translation context
     * @return a new translation context based off this one with new arguments
     */
    @Override
    public TranslationKey arguments(Object... arguments) {
        // The new instance shares this post-processor; the argument array is not copied.
        return new TranslationKey(key, postProcessor, arguments);
    }

    /**
     * Returns a version of this translation context with the colors stripped.
     *
     * @return a new translation context based off this one with no colors ({@link Colors#stripColor(String)})
     */
    @Override
    public TranslationKey colorless() {
        // Wraps the existing post-processor, so earlier steps run first and their output is then
        // stripped of colour.
        return new TranslationKey(key, str -> Colors.stripColor(postProcessor.apply(str)), arguments);
    }

    /**
     * Returns a version of this translation context with the text lowercased.
     *
     * @return a new translation context based off this one with no capitals ({@link String#toLowerCase()})
     */
    @Override
    public TranslationKey lowercase() {
        // Chains after the current processor; toLowerCase with no locale uses the JVM default
        // locale.
        return new TranslationKey(key, str -> postProcessor.apply(str).toLowerCase(), arguments);
    }


    /**
     * Returns the translation's string key.
     *
     * @return The translation's string key.
     */
    @Override
    public String asString() {
        // Returns the raw key, not the translated text.
        return key;
    }

    /**
     * @return a copy of this translation context with a copied arguments array
     */
    @Override
    public TranslationKey clone() {
        // Only the argument array is copied; the elements and the post-processor are shared, and
        // null arguments throw here.
        return new TranslationKey(key, postProcessor, Arrays.copyOf(arguments, arguments.length));
    }

    @Override
    public String toString() {
        return "TranslationKey(key=" + getKey() + ", arguments=" + Arrays.deepToString(getArguments()) + ")";
    }
}
