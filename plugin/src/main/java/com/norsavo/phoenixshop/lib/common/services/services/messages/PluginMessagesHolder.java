/*
 * Holds a player-facing message catalogue loaded from a YAML file through a ConfigurationWorker.
 * The constructor installs a field parser on the worker's reader that rewrites each "{name}"
 * placeholder in string values as "%name%", with the name run through StringUtil.camelCaseToUnder.
 * load() validates the file, then stores every computed YAML path as a String[] in a sorted cache.
 * getCached() reads from that cache and fills in replacements, so load() must run first or every
 * lookup falls back to the warning text.
 */
package com.norsavo.phoenixshop.lib.common.services.services.messages;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.workers.ConfigurationWorker;
import com.norsavo.phoenixshop.lib.common.utils.utility.PlaceholderUtil;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import lombok.Getter;

@Getter
public class PluginMessagesHolder {

    private final ServerPlugin plugin;
    private final ConfigurationWorker configurationWorker;
    /**
     * Keyed by full YAML path; each value is the message lines, one element for a plain string.
     */
    private final NavigableMap<String, String[]> cache = new TreeMap<>();

    public PluginMessagesHolder(ServerPlugin plugin, Configuration configuration, String sourcePath, String targetPath) {
        this.plugin = plugin;
        this.configurationWorker = new ConfigurationWorker(plugin, configuration, sourcePath, targetPath);
        // Non-string values pass through unchanged; strings are scanned once, copying plain
        // characters and turning each closed "{...}" run into "%...%".
        configurationWorker.getReader().setFieldParser(data -> {
            if (data instanceof String) {
                boolean hasStartedParsing = false;
                int startIndex = 0;
                String original = (String) data;
                StringBuilder builder = new StringBuilder();
                char[] chars = original.toCharArray();

                for (int i = 0; i < chars.length; i++) {
                    char character = chars[i];

                    // startIndex points at the opening '{' of the run being read.
                    if (hasStartedParsing) {
                        // A space or a second '{' means this was not a placeholder: the brace, the
                        // text after it and this character are copied literally and no new run
                        // starts, so "{a {b}" becomes "{a " followed by the placeholder for b.
                        if (character == '{' || character == ' ') {
                            builder.append(chars[startIndex]).append(original.substring(startIndex + 1, i)).append(character);
                            hasStartedParsing = false;
                            startIndex = 0;
                        } else if (character == '}') {
                            String placeholder = original.substring(startIndex + 1, i);
                            // For example "Hi {player}!" becomes "Hi %" +
                            // camelCaseToUnder("player") + "%!".
                            builder.append('%').append(StringUtil.camelCaseToUnder(placeholder)).append('%');
                            hasStartedParsing = false;
                            startIndex = 0;
                        }
                    } else if (character == '{') {
                        hasStartedParsing = true;
                        startIndex = i;
                    } else {
                        builder.append(character);
                    }
                }

                return builder.toString();
            } else { return data; }
        });
    }

    public void load() throws Exception {
        // Validation runs first so the paths below are read from a checked file.
        configurationWorker.validate();
        // Entries are added or replaced, never removed, so keys from an earlier load stay until
        // unload() clears the cache.
        for (Map.Entry<String, Object> entry : configurationWorker.computeYamlPaths().entrySet())
            cache.put(entry.getKey(), parseConfigurationObject(entry.getValue()));
    }

    /**
     * Arrays and collections are copied element by element into a String[], which throws
     * ArrayStoreException if any element is not a String; any other value becomes a single line
     * via toString().
     */
    private String[] parseConfigurationObject(Object object) {
        if (object instanceof Object[]) {
            Object[] array = (Object[]) object;
            return Arrays.copyOf(array, array.length, String[].class);
        } else if (object instanceof Collection) {
            Object[] array = ((Collection<?>) object).toArray();
            return Arrays.copyOf(array, array.length, String[].class);
        }

        return new String[] { object.toString() };
    }

    public void unload() throws Exception {
        cache.clear();
    }

    public String[] getCached(String key, Object... replacements) {
        String[] out = cache.get(key);

        // A missing key is logged and answered with a one-line fallback instead of null, so
        // callers can always iterate the result.
        if (out == null) {
            plugin.getLogger().warn("Requested cached message for \"" + key + "\" but not found.");
            out = new String[] { "§cInvalid Message" };
        }
        // The replacer gets a copy, so the cached array itself is never handed to it.
        return PlaceholderUtil.replacePlaceholders(plugin, Arrays.copyOf(out, out.length), replacements);
    }
}
