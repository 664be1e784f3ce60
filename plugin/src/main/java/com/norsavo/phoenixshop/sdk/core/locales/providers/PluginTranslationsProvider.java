/*
 * Builds one sorted table that maps translation keys to message lines for a plugin, and resolves
 * Translation objects against that table. changeTranslation clears the table and fills it in
 * layers, where each later putAll overwrites earlier keys: a built-in "literal" entry, the bundled
 * commands resource, the English layer when the locale is not English, and then the chosen locale.
 * In each layer the registered fetchers run first, followed by a TranslatableFile whose paths come
 * from the two format strings. translate and translateOrNull look up keys, resolve nested
 * Translation arguments recursively, fill placeholders, and then apply the per-translation post
 * processor followed by the provider-wide one.
 */
package com.norsavo.phoenixshop.sdk.core.locales.providers;

import com.norsavo.phoenixshop.sdk.api.locales.Locale;
import com.norsavo.phoenixshop.sdk.api.locales.providers.TranslationFetcher;
import com.norsavo.phoenixshop.sdk.api.locales.providers.TranslationsProvider;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translation;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.TranslationKey;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.TranslationLiteral;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;
import com.norsavo.phoenixshop.sdk.core.locales.resources.TranslatableFile;
import com.norsavo.phoenixshop.sdk.core.locales.resources.TranslatableResource;
import com.norsavo.phoenixshop.sdk.api.exceptions.NotImplementedException;
import com.norsavo.phoenixshop.sdk.utilities.placeholders.PlaceholderUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import lombok.Getter;
import lombok.Setter;

public class PluginTranslationsProvider implements TranslationsProvider {

    @Getter
    private final Plugin plugin;
    /**
     * Format strings with a single %s that is filled with the locale prefix: the resource path
     * names the bundled copy and the target path names the file under the data folder, so a prefix
     * p gives "translations/translations.p.yml" by default.
     */
    private final String resourcePathSyntax;
    private final String targetPathSyntax;

    @Getter
    private Locale currentLocale = null;
    /**
     * Fetcher factories keyed by namespace, applied in insertion order on every layer; registering
     * an existing namespace again replaces its factory but keeps its place in that order.
     */
    private @Getter final Map<String, Function<Locale, TranslationFetcher>> translationFetchers = new LinkedHashMap<>();
    /**
     * Sorted map in which each value holds one entry per message line.
     */
    private @Getter final NavigableMap<String, String[]> translations = new TreeMap<>();

    /**
     * Applied to every non-null line returned by translateOrNull; when it is null, lines are
     * returned unchanged.
     */
    @Setter
    private UnaryOperator<String> postProcessor;

    public PluginTranslationsProvider(Plugin plugin) {
        this(plugin, "translations/translations.%s.yml", "translations/translations.%s.yml");
    }

    public PluginTranslationsProvider(Plugin plugin, String resourcePathSyntax, String targetPathSyntax) {
        this.plugin = plugin;
        this.resourcePathSyntax = resourcePathSyntax;
        this.targetPathSyntax = targetPathSyntax;
    }

    public PluginTranslationsProvider(Plugin plugin, Locale locale) throws Exception {
        this(plugin, locale, "translations/translations.%s.yml", "translations/translations.%s.yml");
    }

    public PluginTranslationsProvider(Plugin plugin, Locale locale, String resourcePathSyntax, String targetPathSyntax) throws Exception {
        this(plugin, resourcePathSyntax, targetPathSyntax);
        initialize(locale);
    }

    public void initialize(Locale locale) throws Exception {
        changeTranslation(locale);
    }

    @Override
    public void changeTranslation(Locale locale) throws Exception {
        // Clearing first stops keys from the previous locale surviving a switch; the "literal"
        // entry is only a base value that any later layer may overwrite.
        this.currentLocale = locale;
        this.translations.clear();
        this.translations.put("literal", new String[] { "Literal not parsed correctly" });

        // Always loaded as English and loaded first, so the fetchers and locale files that follow
        // can override its keys.
        loadDefaultResource("lang/commands.lang.en.yml", Locale.ENGLISH);

        // Skipped for English or null so the English layer is not applied twice.
        if (!isEnglish(locale)) {
            loadLocaleLayer(Locale.ENGLISH);
        }

        // The chosen locale goes last, so its values win over the English fallback for every key
        // both define.
        loadLocaleLayer(locale);
    }

    private void loadLocaleLayer(Locale locale) throws Exception {
        for (Function<Locale, TranslationFetcher> fetcher : translationFetchers.values()) {
            // Fetcher output is merged before the file, so a key defined in both ends with the
            // file's value.
            translations.putAll(fetcher.apply(locale).fetchTranslations());
        }

        TranslatableFile translatable = new TranslatableFile(
                plugin,
                locale,
                String.format(resourcePathSyntax, locale.getPrefix()),
                String.format(targetPathSyntax, locale.getPrefix())
        );
        translations.putAll(translatable.fetchTranslations());
    }

    /**
     * Checks only that the bundled resource exists, not the copy in the data folder; a null locale
     * or an IOException while closing the stream gives false.
     */
    public boolean hasTranslation(Locale locale) {
        if (locale == null) {
            return false;
        }

        try {
            try (InputStream input = plugin.getResource(String.format(resourcePathSyntax, locale.getPrefix()))) {
                return input != null;
            }
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isEnglish(Locale locale) {
        // A null locale counts as English, and prefixes are compared without regard to case.
        return locale == null || Locale.ENGLISH.getPrefix().equalsIgnoreCase(locale.getPrefix());
    }

    @Override
    public void loadDefaultResource(String resource) throws Exception {
        loadDefaultResource(resource, currentLocale);
    }

    @Override
    public void loadDefaultResource(String resource, Locale locale) throws Exception {
        // Merges straight into the current table; the next changeTranslation clears it and reloads
        // only the commands resource, so resources loaded this way are not restored.
        TranslatableResource translatable = new TranslatableResource(plugin, locale, resource);

        translations.putAll(translatable.fetchTranslations());
    }

    @Override
    public void loadTranslations(String namespace, Function<Locale, TranslationFetcher> fetcher) throws Exception {
        // Kept for every later changeTranslation, and also applied at once to the current table,
        // English first, in the same order changeTranslation uses.
        translationFetchers.put(namespace, fetcher);

        // Before any locale has been set, English is used.
        Locale locale = currentLocale == null ? Locale.ENGLISH : currentLocale;

        if (!isEnglish(locale)) {
            translations.putAll(fetcher.apply(Locale.ENGLISH).fetchTranslations());
        }

        translations.putAll(fetcher.apply(locale).fetchTranslations());
    }

    @Override
    public String[] translateOrNull(Translation translation) {
        if (translation instanceof TranslationKey) {
            return postProcess(translateKeyOrNull((TranslationKey) translation));
        } else if (translation instanceof TranslationLiteral) {
            return postProcess(translateLiteral((TranslationLiteral) translation));
        } else {
            // Any Translation type other than a key or a literal is rejected.
            throw new NotImplementedException();
        }
    }

    private String[] postProcess(String[] message) {
        UnaryOperator<String> processor = postProcessor;
        if (processor == null || message == null) {
            return message;
        }

        // Writes into a new array so the caller's array is left as it was; null lines stay null.
        String[] processed = new String[message.length];
        for (int i = 0; i < message.length; i++) {
            processed[i] = message[i] == null ? null : processor.apply(message[i]);
        }
        return processed;
    }

    @Override
    public String[] translate(Translation translation) {
        String[] message = translateOrNull(translation);
        if (message == null) {
            plugin.getLogger().warn("Missing translation for \"" + translation.asString() + "\"");
            // translate never returns null: a missing key is logged and replaced with one fixed
            // error line.
            return new String[] { "§cMissing translation" };
        }
        return message;
    }

    private String[] translateKeyOrNull(TranslationKey key) {
        // A null key returns an error line instead of null, so translate does not log it as
        // missing.
        if (key.getKey() == null) return new String[] { "§cInvalid translation key" };
        String[] message = translations.get(key.getKey());
        // An unknown key returns null, which lets translate log it and substitute the error line.
        if (message == null) return null;
        // Arguments are copied so the key's own array is not changed; a nested Translation is
        // replaced by its resolved lines through translate, which also applies the provider
        // processor and the missing-key fallback.
        Object[] copyArguments = Arrays.copyOf(key.getArguments(), key.getArguments().length);
        for (int i = 0; i < copyArguments.length; i++) {
            if (copyArguments[i] instanceof Translation) {
                copyArguments[i] = translate((Translation) copyArguments[i]);
            } else if (copyArguments[i] instanceof List) {
                // A List argument becomes an Object[] with its Translation elements resolved and
                // its other elements left as they are.
                List<?> list = (List<?>) copyArguments[i];
                Object[] copySubArguments = Arrays.copyOf(list.toArray(), list.size());
                for (int l = 0; l < copySubArguments.length; l++) {
                    if (copySubArguments[l] instanceof Translation) {
                        copySubArguments[l] = translate((Translation) copySubArguments[l]);
                    }
                }
                copyArguments[i] = copySubArguments;
            }
        }
        String[] result = PlaceholderUtil.replacePlaceholdersAndColors(plugin, message, copyArguments);
        // Apply post processor if it exists
        if (key.getPostProcessor() != null) {
            // The key's own processor runs here, before the provider-wide one that translateOrNull
            // applies, so each line passes through the key processor first and the provider
            // processor second.
            for (int i = 0; i < result.length; i++) {
                result[i] = key.getPostProcessor().apply(result[i]);
            }
        }
        return result;
    }

    private String[] translateLiteral(TranslationLiteral literal) {
        if (literal.getLiteral() == null) return new String[] { "§cInvalid translation literal" };
        // Arguments are copied and resolved, then used for placeholder replacement on the literal
        // lines.
        Object[] copyArguments = Arrays.copyOf(literal.getArguments(), literal.getArguments().length);
        // Unlike key arguments, List arguments of a literal are passed on without resolving the
        // Translations they contain.
        for (int i = 0; i < copyArguments.length; i++) {
            if (copyArguments[i] instanceof Translation) {
                copyArguments[i] = translate((Translation) copyArguments[i]);
            }
        }
        // The literal's lines are copied, so the post processor loop below never changes its own
        // array.
        String[] result = PlaceholderUtil.replacePlaceholdersAndColors(plugin,
                Arrays.copyOf(literal.getLiteral(), literal.getLiteral().length), copyArguments);
        // Apply post processor if it exists
        if (literal.getPostProcessor() != null) {
            for (int i = 0; i < result.length; i++) {
                result[i] = literal.getPostProcessor().apply(result[i]);
            }
        }
        return result;
    }
}
