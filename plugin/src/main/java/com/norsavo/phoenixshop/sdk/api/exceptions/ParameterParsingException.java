package com.norsavo.phoenixshop.sdk.api.exceptions;

import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translation;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.TranslationProvider;

import lombok.Getter;

/**
 * An exception used for handling specific parameter-parsing errors.
 *
 */
@Getter
public class ParameterParsingException extends RuntimeException {
    private Translation translation;

    /**
     * Constructs a Parameter Parsing with a translation key.
     *
     * @param key       the translation key for the error message
     * @param arguments optional arguments for the translation
     */
    public ParameterParsingException(TranslationProvider key, Object... arguments) {
        this(key.getTranslation(), arguments);
    }

    /**
     * Constructs an Parameter Parsing with a {@link Translation}.
     *
     * @param translation the translation for the error message
     * @param arguments   optional arguments for the translation
     */
    public ParameterParsingException(Translation translation, Object... arguments) {
        // The message comes from the translation as passed, before arguments are applied, so it
        // does not include them.
        super(translation.toString());
        this.translation = translation;
        // Only a non-empty argument list replaces the stored translation with a new one built by
        // arguments.
        if (arguments.length > 0) {
            this.translation = translation.arguments(arguments);
        }
    }
}
