package com.norsavo.phoenixshop.sdk.api.exceptions;

import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translation;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.TranslationProvider;

import lombok.Getter;

/**
 * An exception used for handling specific command context errors.
 *
 */
@Getter
public class CommandContextException extends RuntimeException {
    private Translation translation;

    /**
     * Constructs a Command Context exception with a translation key.
     *
     * @param key       the translation key for the error message
     * @param arguments optional arguments for the translation
     */
    public CommandContextException(TranslationProvider key, Object... arguments) {
        this(key.getTranslation(), arguments);
    }

    /**
     * Constructs a Command Context exception with a {@link Translation}.
     *
     * @param translation the translation for the error message
     * @param arguments   optional arguments for the translation
     */
    public CommandContextException(Translation translation, Object... arguments) {
        // The message is taken from the translation before any arguments are applied, so
        // getMessage never shows the formatted arguments.
        super(translation.toString());
        this.translation = translation;
        // With no arguments the given translation is kept as is; otherwise arguments returns a new
        // translation and the original is left untouched.
        if (arguments.length > 0) {
            this.translation = translation.arguments(arguments);
        }
    }
}
