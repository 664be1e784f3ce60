package com.norsavo.phoenixshop.lib.common.utils.utility;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Utility class for replacing placeholders in messages.
 * Provides methods to process message placeholders and handle both single lines and multi-line messages.
 */
public class PlaceholderUtil {

    /**
     * Results are memoised by a key built from every input line and replacement. Keys are held
     * weakly, so entries may be discarded by the garbage collector. The returned arrays
     * are shared between callers.
     */
    private static final Map<String, String[]> cache = new WeakHashMap<>();

    /**
     * Generates a cache key based on the raw message and replacement objects.
     *
     * @param rawMessage The array of raw message lines.
     * @param replacements The replacements provided.
     * @return A string key for caching.
     */
    private static String generateCacheKey(String[] rawMessage, Object[] replacements) {
        StringBuilder keyBuilder = new StringBuilder();
        for (String line : rawMessage) {
            keyBuilder.append(line).append("|");
        }
        keyBuilder.append("#");
        // Arrays are expanded with their contents so that two calls passing different arrays with
        // the same elements map to the same cache entry.
        for (Object replacement : replacements) {
            if (replacement != null && replacement.getClass().isArray()) {
                keyBuilder.append(arrayToString(replacement));
            } else {
                keyBuilder.append(replacement == null ? "null" : replacement.toString());
            }
            keyBuilder.append("|");
        }
        return keyBuilder.toString();
    }

    /**
     * Converts an array object to its string representation.
     *
     * @param array The array object.
     * @return String representation of the array.
     */
    private static String arrayToString(Object array) {
        if (array instanceof int[]) {
            return Arrays.toString((int[]) array);
        } else if (array instanceof long[]) {
            return Arrays.toString((long[]) array);
        } else if (array instanceof double[]) {
            return Arrays.toString((double[]) array);
        } else {
            // Other arrays, primitive ones such as boolean[] or char[] too, are read element by element.
            Object[] boxed = new Object[java.lang.reflect.Array.getLength(array)];
            for (int j = 0; j < boxed.length; j++) {
                boxed[j] = java.lang.reflect.Array.get(array, j);
            }
            return Arrays.toString(boxed);
        }
    }

    /**
     * Main method for replacing placeholders in the raw message with provided replacements.
     *
     * @param plugin The plugin used for logging warnings.
     * @param input The raw message containing placeholders.
     * @param keyValuePairs Key-value pairs for replacing placeholders.
     * @return The processed message with replacements applied.
     */
    public static String[] replacePlaceholders(ServerPlugin plugin, String[] input, Object... keyValuePairs) {
        if (input == null) {
            plugin.getLogger().warn("Tried to replace values from a null message for.");
            return new String[]{"§cInvalid Message"};
        }

        // With no pairs the caller's own array is returned, not a copy.
        if (keyValuePairs.length == 0) {
            return input;
        }

        // Arguments must alternate placeholder, value. An odd count logs a warning and returns the
        // input unchanged.
        if (keyValuePairs.length % 2 != 0) {
            plugin.getLogger().warn(String.format("Placeholders and replacements do not have matching sizes! %s", Arrays.toString(input)));
            return input;
        }

        String cacheKey = generateCacheKey(input, keyValuePairs);
        // A cached result is only correct while the toString of each replacement is stable. A
        // value whose text changes between calls is still keyed by its text at call time.
        String[] cached = cache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Map<String, Object[]> replacementsMap = new HashMap<>();

        for (int i = 0; i < keyValuePairs.length; i += 2) {
            // A null value becomes the literal text "null" rather than failing.
            Object replacement = safeValue(keyValuePairs[i + 1]);

            Object[] replacementArray;
            if (replacement instanceof Collection) {
                replacementArray = ((Collection<?>) replacement).toArray();
            } else if (replacement.getClass().isArray()) {
                // Elements are copied reflectively so both object and primitive arrays are accepted.
                int length = java.lang.reflect.Array.getLength(replacement);
                replacementArray = new Object[length];
                for (int j = 0; j < length; j++) {
                    replacementArray[j] = java.lang.reflect.Array.get(replacement, j);
                }
            } else {
                replacementArray = new Object[]{replacement};
            }

            // A placeholder key repeated later in the arguments overwrites the earlier value.
            replacementsMap.put(keyValuePairs[i].toString(), replacementArray);
        }

        String[] finalArray = processInputLines(input, replacementsMap);
        cache.put(cacheKey, finalArray);
        return finalArray;
    }

    /**
     * Processes each line of the input message, replacing placeholders with their corresponding values.
     *
     * @param input The input message containing placeholders.
     * @param replacementsMap The map of placeholders and their replacement values.
     * @return An array of processed lines.
     */
    private static String[] processInputLines(String[] input, Map<String, Object[]> replacementsMap) {
        java.util.ArrayList<String> resultList = new java.util.ArrayList<>();

        for (String line : input) {
            // A line expands into one output line per element of its longest list placeholder. For
            // example, "%item%" with a value of ["a","b","c"] yields three lines.
            int maxReplacements = calculateMaxReplacementsForLine(line, replacementsMap);

            if (maxReplacements > 0) {
                // A line whose placeholders are all empty lists or empty strings, with at least
                // one empty list, is dropped entirely.
                if (!allPlaceholdersEmpty(line, replacementsMap)) {
                    for (int i = 0; i < maxReplacements; i++) {
                        String modifiedLine = line;
                        for (Map.Entry<String, Object[]> entry : replacementsMap.entrySet()) {
                            String key = entry.getKey();
                            Object[] values = entry.getValue();

                            // Shorter lists contribute "" once they run out, so a scalar value
                            // appears only on the first expanded line.
                            String replacementValue = i < values.length ? values[i].toString() : "";
                            modifiedLine = modifiedLine.replace(key, replacementValue);
                        }
                        resultList.add(modifiedLine);
                    }
                }
            } else {
                // Reached when max is 0, which means every placeholder present has an empty list.
                // Such a line is dropped; only lines with no placeholder at all survive.
                if (!lineRequiresReplacement(line, replacementsMap)) {
                    resultList.add(line);
                }
            }
        }
        return resultList.toArray(new String[0]);
    }

    /**
     * Checks if all placeholders in the given line are empty.
     *
     * @param line The line of the message.
     * @param replacementsMap The map of placeholders and their replacement values.
     * @return true if all placeholders are empty and at least one is an empty list; otherwise, false.
     */
    private static boolean allPlaceholdersEmpty(String line, Map<String, Object[]> replacementsMap) {
        boolean hasEmptyListPlaceholder = false;

        for (Map.Entry<String, Object[]> entry : replacementsMap.entrySet()) {
            if (line.contains(entry.getKey())) {
                Object[] values = entry.getValue();

                if (values.length == 0) {
                    hasEmptyListPlaceholder = true;
                } else if (values.length != 1 || !"".equals(values[0])) {
                    return false; // If any placeholder has a valid value, not all are empty
                }
            }
        }

        return hasEmptyListPlaceholder; // Return true if there's an empty list placeholder, otherwise false
    }

    /**
     * Calculates the maximum number of replacements needed for a line based on the placeholders present.
     *
     * @param line The line of the message.
     * @param replacementsMap The map of placeholders and their replacement values.
     * @return The maximum number of replacements needed for this line.
     */
    private static int calculateMaxReplacementsForLine(String line, Map<String, Object[]> replacementsMap) {
        int max = 0;
        for (Map.Entry<String, Object[]> entry : replacementsMap.entrySet()) {
            if (line.contains(entry.getKey())) {
                max = Math.max(max, entry.getValue().length);
            }
        }
        return max;
    }

    /**
     * Checks if the line contains any placeholders that need replacement.
     *
     * @param line The line of the message.
     * @param replacementsMap The map of placeholders and their replacement values.
     * @return true if the line contains any placeholders; otherwise, false.
     */
    private static boolean lineRequiresReplacement(String line, Map<String, Object[]> replacementsMap) {
        for (String key : replacementsMap.keySet()) {
            if (line.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value or a default string if the value is null.
     *
     * @param value The value to check.
     * @return The value itself or "null" if the value is null.
     */
    private static Object safeValue(Object value) {
        return value == null ? "null" : value;
    }

    public static List<String> replacePlaceholders(ServerPlugin plugin, List<String> rawMessage, Object... value) {
        // The List overloads wrap the result in a new ArrayList, so callers never receive the
        // shared cached array.
        return Lists.newArrayList(PlaceholderUtil.replacePlaceholders(plugin, rawMessage.toArray(new String[0]), value));
    }

    public static List<String> replacePlaceholdersAndColors(ServerPlugin plugin, List<String> rawMessage, Object... value) {
        String[] message = PlaceholderUtil.replacePlaceholders(plugin, rawMessage.toArray(new String[0]), value);
        return Lists.newArrayList(Utilities.getNMSFactory().translateColorCodes(message));
    }

    public static String[] replacePlaceholdersAndColors(ServerPlugin plugin, String[] rawMessage, Object... value) {
        String[] message = PlaceholderUtil.replacePlaceholders(plugin, rawMessage, value);
        return Utilities.getNMSFactory().translateColorCodes(message);
    }

    public static String replacePlaceholdersAndColors(ServerPlugin plugin, String rawMessage, Object... value) {
        // Exactly one line goes in, but a list-valued placeholder may expand it into several. The
        // resulting lines are joined with newlines, and an empty result becomes an empty string.
        String message = String.join("\n", PlaceholderUtil.replacePlaceholders(plugin, new String[] { rawMessage }, value));
        return Utilities.getNMSFactory().translateColorCodes(message);
    }

}
