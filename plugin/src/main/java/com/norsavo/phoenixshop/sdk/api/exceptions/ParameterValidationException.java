package com.norsavo.phoenixshop.sdk.api.exceptions;

import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translation;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.TranslationProvider;

import lombok.Getter;

/**
 * An exception used for handling specific parameter validation errors.
 *
 */
@Getter
public class ParameterValidationException extends RuntimeException {
    private Translation translation;

    /**
     * Constructs a Parameter Validation with a translation key.
     *
     * @param key       the translation key for the error message
     * @param arguments optional arguments for the translation
     */
    public ParameterValidationException(TranslationProvider key, Object... arguments) {
        this(key.getTranslation(), arguments);
    }

    /**
     * Constructs an Parameter Validation with a {@link Translation}.
     *
     * @param translation the translation for the error message
     * @param arguments   optional arguments for the translation
     */
    public ParameterValidationException(Translation translation, Object... arguments) {
        // The message is built from the translation without its arguments, so getMessage and
        // getTranslation can differ.
        super(translation.toString());
        this.translation = translation;
        // Arguments are applied only when at least one is given; the passed translation itself is
        // not changed.
        if (arguments.length > 0) {
            this.translation = translation.arguments(arguments);
        }
    }
}
