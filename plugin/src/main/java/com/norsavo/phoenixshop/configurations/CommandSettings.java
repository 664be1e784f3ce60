package com.norsavo.phoenixshop.configurations;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Registration settings for one command: whether it is enabled, an alternative name, aliases,
 * and renamed subcommands.
 *
 * <p>{@link #subcommands} maps an original subcommand name to its replacement.
 */
@Getter
@Setter
public class CommandSettings extends Configuration {
    @ConfigField
    private Boolean enabled = true;
    @ConfigField
    private String alternative = "";
    @ConfigField
    private List<String> aliases = new ArrayList<>();
    @ConfigField
    private Map<String, String> subcommands = new LinkedHashMap<>();

    /** Settings with the given name and aliases. */
    public static CommandSettings of(String name, List<String> aliases) {
        CommandSettings settings = new CommandSettings();
        settings.alternative = name;
        settings.aliases = new ArrayList<>(aliases);
        return settings;
    }

    /** On unless explicitly set to false. */
    public boolean isEnabled() {
        return !Boolean.FALSE.equals(enabled);
    }

    /** The stored name, or {@code fallback} when this command was never given one. */
    public String name(String fallback) {
        // The stored name is cleaned on read, so an alternative that is blank or only a slash
        // counts as empty and yields the fallback.
        String name = clean(alternative);
        return name.isEmpty() ? fallback : name;
    }

    /** Cleaned aliases, with blanks and duplicates dropped. */
    public List<String> cleanAliases() {
        List<String> clean = new ArrayList<>();
        if (aliases != null) {
            for (String alias : aliases) {
                String name = clean(alias);
                // Duplicates are checked after cleaning, so "Shop" and "/shop" collapse into one
                // alias. First-seen order is kept.
                if (!name.isEmpty() && !clean.contains(name)) {
                    clean.add(name);
                }
            }
        }
        return clean;
    }

    /** The name to answer to for {@code original}, or {@code original} itself when it is unedited. */
    public String subcommand(String original) {
        // The lookup uses original exactly as given, with no cleaning. Only the stored replacement
        // is cleaned.
        String custom = subcommands == null ? null : subcommands.get(original);
        String name = clean(custom);
        return name.isEmpty() ? original : name;
    }

    /**
     * Records a rename of {@code original}. An empty name or one equal to {@code original}
     * removes the entry instead.
     */
    public void rename(String original, String custom) {
        // The map is created on demand, so rename works even when the config left the map null.
        if (subcommands == null) {
            subcommands = new LinkedHashMap<>();
        }
        String name = clean(custom);
        // The cleaned name is compared against the raw original, so renaming "shop" to "/Shop"
        // removes the entry instead of storing an identical rename.
        if (name.isEmpty() || name.equals(original)) {
            subcommands.remove(original);
        } else {
            subcommands.put(original, name);
        }
    }

    /** Trimmed, lower-cased and without slashes; empty for {@code null}. */
    public static String clean(String value) {
        // Each step normalizes the same way for every caller: null gives "", and "/Shop " gives
        // "shop".
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace("/", "");
    }

    @Override
    public Configuration clone() {
        // The copy's aliases come from cleanAliases, so it holds the cleaned, de-duplicated list
        // rather than the raw one.
        CommandSettings copy = of(alternative, cleanAliases());
        copy.enabled = enabled;
        // The map is copied, so a rename on the clone does not change this instance.
        copy.subcommands = subcommands == null ? new LinkedHashMap<>() : new LinkedHashMap<>(subcommands);
        return copy;
    }
}
