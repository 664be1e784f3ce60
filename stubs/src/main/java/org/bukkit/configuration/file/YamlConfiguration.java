// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): a configuration in YAML, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final String COMMENT_PREFIX = "# ";
    private static final String BLANK_CONFIG = "{}\n";

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(options().indent());
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setWidth(Integer.MAX_VALUE);
        dumperOptions.setSplitLines(false);
        Yaml yaml = new Yaml(new Representer(dumperOptions), dumperOptions);

        String dump = yaml.dump(toPlain(getValues(false)));
        if (dump.equals(BLANK_CONFIG)) {
            dump = "";
        }
        return buildHeader() + dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions));

        Object input;
        try {
            input = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        if (input != null && !(input instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }

        map.clear();
        String header = parseHeader(contents);
        if (!header.isEmpty()) {
            options().header(header);
        }
        if (input != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) input).entrySet()) {
                Object value = fromPlain(entry.getValue());
                String key = String.valueOf(entry.getKey());
                if (value instanceof Map) {
                    createSection(key, (Map<?, ?>) value);
                } else {
                    set(key, value);
                }
            }
        }
    }

    /** Turns sections into maps and serializable objects into maps tagged with their alias, for SnakeYAML to write. */
    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection) {
            return toPlain(((ConfigurationSection) value).getValues(false));
        }
        if (value instanceof ConfigurationSerializable) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(((ConfigurationSerializable) value).getClass()));
            data.putAll(((ConfigurationSerializable) value).serialize());
            return toPlain(data);
        }
        if (value instanceof Map) {
            Map<Object, Object> data = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                data.put(entry.getKey(), toPlain(entry.getValue()));
            }
            return data;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Iterable<?>) value) {
                list.add(toPlain(element));
            }
            return list;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    /** Turns maps tagged with a serialized type back into their objects, innermost first. */
    private static Object fromPlain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> data = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                data.put(String.valueOf(entry.getKey()), fromPlain(entry.getValue()));
            }
            if (data.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                try {
                    return ConfigurationSerialization.deserializeObject(data);
                } catch (IllegalArgumentException e) {
                    throw new YAMLException("Could not deserialize object", e);
                }
            }
            return data;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(fromPlain(element));
            }
            return list;
        }
        return value;
    }

    private String buildHeader() {
        String header = options().header();
        if (header == null || !options().copyHeader() || header.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String line : header.split("\r?\n", -1)) {
            builder.append(line.isEmpty() ? "#" : COMMENT_PREFIX + line).append('\n');
        }
        return builder.append('\n').toString();
    }

    /** The comment lines at the very top of the text, up to the first blank or non-comment line. */
    private static String parseHeader(String input) {
        StringBuilder result = new StringBuilder();
        for (String line : input.split("\r?\n")) {
            if (!line.startsWith("#")) {
                break;
            }
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append(line.startsWith(COMMENT_PREFIX) ? line.substring(COMMENT_PREFIX.length()) : line.substring(1));
        }
        return result.toString();
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return (YamlConfigurationOptions) options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            log("Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            log("Cannot load configuration from stream", ex);
        }
        return config;
    }

    private static void log(String message, Exception ex) {
        if (Bukkit.getServer() != null) {
            Bukkit.getLogger().log(Level.SEVERE, message, ex);
        } else {
            System.err.println(message + ": " + ex);
        }
    }
}
