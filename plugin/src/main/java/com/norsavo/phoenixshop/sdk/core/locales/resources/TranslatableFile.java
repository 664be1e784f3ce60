/*
 * Reads one locale's translations from a bundled YAML resource and keeps an editable copy of it in
 * the plugin's data folder. fetchTranslations loads the source as UTF-8; if the copy does not
 * exist it writes the source out and returns the source's entries, and otherwise it returns the
 * copy's value for every key in the source, writing any missing source values into the copy. Only
 * keys under the top-level section named after the locale prefix count, flattened into dotted leaf
 * paths. Keys found only in the copy are not returned.
 */
package com.norsavo.phoenixshop.sdk.core.locales.resources;

import com.norsavo.phoenixshop.sdk.api.config.ConfigurationSection;
import com.norsavo.phoenixshop.sdk.api.config.YamlConfiguration;
import com.norsavo.phoenixshop.sdk.api.locales.Locale;
import com.norsavo.phoenixshop.sdk.api.locales.providers.TranslationFetcher;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class TranslatableFile implements TranslationFetcher {

    private final Plugin plugin;
    private final Locale locale;
    private final String sourcePath;
    private final String targetPath;

    public TranslatableFile(Plugin plugin, Locale locale, String path) {
        this(plugin, locale, path, path);
    }

    public TranslatableFile(Plugin plugin, Locale locale, String sourcePath, String targetPath) {
        this.plugin = plugin;
        this.locale = locale;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    @Override
    public NavigableMap<String, String[]> fetchTranslations() throws Exception {
        YamlConfiguration source = null;

        try (InputStream input = plugin.getResource(sourcePath)) {
            if (input != null) {
                try (InputStreamReader stream = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                    source = plugin.getConfigurationProvider().load(stream);
                }
            }
        }
        if (source == null) {
            // A missing source is only logged; the copy then yields an empty map because only
            // source keys are returned, and no copy is created when none exists.
            plugin.getLogger().warn("Translation source file \"" + sourcePath + "\" missing.");
        }

        File targetFile = new File(plugin.getDataFolder(), targetPath);

        // The return value of mkdirs is ignored; if the directories cannot be created, the failure
        // shows up later when saving.
        if (!targetFile.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            targetFile.getParentFile().mkdirs();
        }

        if (!targetFile.exists()) {
            if (source == null) return new TreeMap<>();
            // On first use the whole source is written, including any content outside the locale
            // section.
            source.save(targetFile);
            return extractRawTranslations(source);
        }

        YamlConfiguration target = plugin.getConfigurationProvider().load(targetFile);

        NavigableMap<String, String[]> sourceTranslations = extractRawTranslations(source);
        NavigableMap<String, String[]> targetTranslations = extractRawTranslations(target);
        NavigableMap<String, String[]> translations = new TreeMap<>();

        boolean yamlUpdated = false;
        // Example: the source has a.b and a.c and the copy has only a.b, so the result holds the
        // copy's a.b and the source's a.c, prefix.a.c is set in the copy, and the copy is saved
        // once.
        for (Map.Entry<String, String[]> entry : sourceTranslations.entrySet()) {
            String[] translation = targetTranslations.get(entry.getKey());
            if (translation != null) {
                translations.put(entry.getKey(), translation);
            } else {
                plugin.getLogger().warn("Missing value for key \"" + entry.getKey() + "\". Creating one.");
                // A single line is stored as a plain string and several lines as a list, which
                // matches how getInConfig reads them back.
                if (entry.getValue().length == 1) {
                    target.set(locale.getPrefix() + "." + entry.getKey(), entry.getValue()[0]);
                } else {
                    target.set(locale.getPrefix() + "." + entry.getKey(), entry.getValue());
                }
                translations.put(entry.getKey(), entry.getValue());
                yamlUpdated = true;
            }
        }

        // The copy is rewritten only when keys were added, so an unchanged copy is left untouched.
        if (yamlUpdated) {
            target.save(targetFile);
        }

        return translations;
    }

    public NavigableMap<String, String[]> extractRawTranslations(YamlConfiguration configuration) {
        NavigableMap<String, String[]> translations = new TreeMap<>();

        if (configuration == null) return translations;

        ConfigurationSection section = configuration.getSection(locale.getPrefix());

        if (section == null) {
            return translations;
        }

        // In sorted order, a path's children follow "path." directly, so ceiling finds the first
        // child if there is one; for paths a and a.b, ceiling("a.") is "a.b", so a is skipped and
        // a.b is kept.
        NavigableSet<String> paths = new TreeSet<>(section.getKeys(true));

        for (String path : paths) {
            String children = path + ".";
            String firstChild = paths.ceiling(children);
            if (firstChild != null && firstChild.startsWith(children)) {
                continue;
            } else if (configuration.isSection(locale.getPrefix() + "." + path)) {
                continue;
            }

            translations.put(path, getInConfig(configuration, locale.getPrefix() + "." + path));
        }

        return translations;
    }

    private String[] getInConfig(YamlConfiguration configuration, String path) {
        String[] out;
        List<String> t = configuration.getStringList(path);

        // When the value gives no list entries, it is read as a single string, which may be null;
        // a key holding an empty list therefore ends as a one-element array.
        if (t.isEmpty()) {
            out = new String[] { configuration.getString(path) };
        } else {
            out = t.toArray(new String[0]);
        }

        return out;
    }
}
