package com.norsavo.phoenixshop.sdk.api.locales.providers;

import com.norsavo.phoenixshop.sdk.api.locales.Locale;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translation;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;

import java.util.NavigableMap;
import java.util.function.Function;

/**
 * Provides and resolves translations for a plugin.
 *
 */
public interface TranslationsProvider {
    /**
     * Retrieves the plugin associated with this localization.
     *
     * @return The plugin instance.
     */
     Plugin getPlugin();

    /**
     * Gets the current locale.
     *
     * @return The current {@link Locale}.
     */
     Locale getCurrentLocale();

    /**
     * Retrieves all registered translations.
     *
     * @return A {@link NavigableMap} containing the translations.
     */
     NavigableMap<String,String[]> getTranslations();

    /**
     * Changes the current translation language.
     *
     * @param language The new language {@link Locale} to change to.
     * @throws Exception If an error occurs when reloading or changing the translation language.
     */
     void changeTranslation(Locale language) throws Exception;

    /**
     * Loads a default resource with the specified {@code prefix}.
     *
     * @param prefix the prefix to load the resource from
     */
     void loadDefaultResource(String prefix) throws Exception;

    /**
     * Loads a default resource with the specified {@code prefix}.
     *
     * @param prefix the prefix to load the resource from
     */
     void loadDefaultResource(String prefix, Locale defaultLocale) throws Exception;

    /**
     * Loads translations from a specified source.
     *
     * @param label The source from which to load translations. This could be a file name or another identifier.
     * @param generator A {@link Function} that produces a {@link TranslationFetcher} for the given {@link Locale}.
     */
     void loadTranslations(String label, Function<Locale, TranslationFetcher> generator) throws Exception;

    /**
     * Translates a translation key into the actual translation text.
     *
     * @param translation The translation key.
     * @return A string array with the translation text or a fallback value.
     */
     String[] translate(Translation translation);

    /**
     * Translates a translation key into the actual translation text.
     *
     * @param translation The translation key.
     * @return A string array with the translation text or {@code null} if the translation is undefined.
     */
     String[] translateOrNull(Translation translation);
}
