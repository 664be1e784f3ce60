package com.norsavo.phoenixshop.sdk.core.commands;

import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translation;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.TranslationProvider;

import java.util.Locale;

import lombok.Getter;

/**
 * Each constant maps to a translation key under "command." with underscores turned into dashes and
 * lower-cased, e.g. PERMISSION_DENIED_PARAMETER becomes "command.permission-denied-parameter".
 */
@Getter
public enum CommandTranslationKeys implements TranslationProvider {
    INFO,
    USAGE,
    SYNTAX,
    PERMISSION_DENIED,
    PERMISSION_DENIED_PARAMETER,
    ERROR_GENERIC_LOGGED,
    UNKNOWN_COMMAND,
    INVALID_SYNTAX,
    ERROR_PERFORMING_COMMAND,
    ERROR_PREFIX,
    MUST_BE_A_NUMBER,
    PLEASE_SPECIFY_AT_LEAST,
    PLEASE_SPECIFY_AT_MOST,
    PLAYER_OFFLINE;

    private final Translation translation;

    CommandTranslationKeys() {
        // Locale.ENGLISH keeps the key stable whatever the default locale is.
        this.translation = Translatable.key("command." + this.name().replace("_", "-").toLowerCase(Locale.ENGLISH));
    }

    public Translation withArguments(Object... arguments) {
        return this.translation.arguments(arguments);
    }

    /**
     * Wraps a message in the error prefix translation through its "%message%" placeholder.
     */
    public static Translation error(Translation key) {
        return ERROR_PREFIX.withArguments("%message%", key);
    }
}
