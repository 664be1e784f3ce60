package com.norsavo.phoenixshop.sdk.api.locales.providers;

import java.util.NavigableMap;

/**
 * Interface for fetching translations a given source.
 *
 */
public interface TranslationFetcher {


    /**
     * Fetches translations from a source as a {@link NavigableMap}.
     * The keys of the map represent translation keys, and the values are arrays of associated strings.
     *
     * @return A {@link NavigableMap} containing translation keys mapped to their values.
     * @throws Exception If an error occurs during fetching the translations.
     */
    NavigableMap<String, String[]> fetchTranslations() throws Exception;
}
