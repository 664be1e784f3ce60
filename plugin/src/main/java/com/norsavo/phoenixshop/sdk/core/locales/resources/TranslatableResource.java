/*
 * Reads one locale's translations from a bundled YAML resource only, with no copy kept in the data
 * folder. fetchTranslations loads the resource as UTF-8 and flattens the top-level section named
 * after the locale prefix into dotted leaf paths mapped to their lines. A missing resource logs a
 * warning and, like a missing section, gives an empty map.
 */
package com.norsavo.phoenixshop.sdk.core.locales.resources;

import com.norsavo.phoenixshop.sdk.api.config.ConfigurationSection;
import com.norsavo.phoenixshop.sdk.api.config.YamlConfiguration;
import com.norsavo.phoenixshop.sdk.api.locales.Locale;
import com.norsavo.phoenixshop.sdk.api.locales.providers.TranslationFetcher;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class TranslatableResource implements TranslationFetcher {

    private final Plugin plugin;
    private final Locale locale;
    private final String resourcePath;

    public TranslatableResource(Plugin plugin, Locale locale, String resourcePath) {
        this.plugin = plugin;
        this.locale = locale;
        this.resourcePath = resourcePath;
    }

    @Override
    public NavigableMap<String, String[]> fetchTranslations() throws Exception {
        YamlConfiguration source = null;

        try (InputStream input = plugin.getResource(resourcePath)) {
            if (input != null) {
                try (InputStreamReader stream = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                    source = plugin.getConfigurationProvider().load(stream);
                }
            }
        }
        // No exception is thrown here; extractRawTranslations returns an empty map for a null
        // configuration.
        if (source == null) {
            plugin.getLogger().warn("Translation source file \"" + resourcePath + "\" missing.");
        }

        return extractRawTranslations(source);
    }

    public NavigableMap<String, String[]> extractRawTranslations(YamlConfiguration configuration) {
        NavigableMap<String, String[]> translations = new TreeMap<>();

        if (configuration == null) return translations;

        ConfigurationSection section = configuration.getSection(locale.getPrefix());

        if (section == null) {
            return translations;
        }

        // Relies on getKeys returning parents just before their children; a parent entry is
        // dropped once a later path starts with its key followed by a dot.
        for (String path : section.getKeys(true)) {
            if (!translations.isEmpty()) {
                // lastEntry is the greatest key in sort order, which matches the entry just put
                // only while paths arrive in sorted order.
                Map.Entry<String, String[]> entry = translations.lastEntry();
                // Only a true parent matches, so "ab" does not remove an earlier entry "a".
                if (path.startsWith(entry.getKey() + ".")) {
                    translations.remove(entry.getKey());
                }
            }
            // Section nodes are never stored, including empty ones, so only leaf values end up as
            // translations.
            if (configuration.isSection(locale.getPrefix() + "." + path)) {
                continue;
            }
            translations.put(path, getInConfig(configuration, locale.getPrefix() + "." + path));
        }

        return translations;
    }

    private String[] getInConfig(YamlConfiguration configuration, String path) {
        String[] out;
        List<String> t = configuration.getStringList(path);

        // When the value gives no list entries, the single string value is used and may be null;
        // an empty list therefore becomes a one-element array.
        if (t.isEmpty()) {
            out = new String[] { configuration.getString(path) };
        } else {
            out = t.toArray(new String[0]);
        }

        return out;
    }
}
