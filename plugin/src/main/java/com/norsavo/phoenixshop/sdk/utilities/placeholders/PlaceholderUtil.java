package com.norsavo.phoenixshop.sdk.utilities.placeholders;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;
import com.norsavo.phoenixshop.sdk.utilities.Colors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.lang.reflect.Array;

@Deprecated
public class PlaceholderUtil {
	/**
	 * Results are cached by the text of the lines plus each value's string form, and entries are
	 * dropped once the garbage collector clears their keys.
	 */
	private static final Map<String, String[]> cache = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Key layout: each line followed by "|", then "#", then each value followed by "|". Example:
	 * lines {"a","b"} with values {"%x%", 5} give "a|b|#%x%|5|".
	 */
	private static String generateCacheKey(String[] rawMessage, Object[] values) {
		StringBuilder keyBuilder = new StringBuilder();
		for (String element : rawMessage) {
			keyBuilder.append(element).append("|");
		}

		keyBuilder.append("#");
		for (Object value : values) {
			// Arrays need an element-wise string because their own toString carries only the type
			// and identity hash, which would stop equal contents from sharing a cache entry.
			if (value != null && value.getClass().isArray()) {
				keyBuilder.append(arrayToString(value));
			} else {
				keyBuilder.append(value == null ? "null" : value.toString());
			}
			keyBuilder.append("|");
		}

		return keyBuilder.toString();
	}

	// Helper to convert an array to a string
	private static String arrayToString(Object array) {
		if (array instanceof int[])
			return Arrays.toString((int[]) array);
		if (array instanceof long[])
			return Arrays.toString((long[]) array);
		if (array instanceof double[])
			return Arrays.toString((double[]) array);
		// Other primitive arrays such as byte[] or boolean[] are boxed element by element first.
		if (!(array instanceof Object[])) {
			Object[] boxed = new Object[Array.getLength(array)];
			for (int j = 0; j < boxed.length; j++)
				boxed[j] = Array.get(array, j);
			array = boxed;
		}
		return Arrays.deepToString((Object[]) array); // Works for Object[] and multi-dimensional arrays
	}

	// Main method
	public static String[] replacePlaceholders(Plugin plugin, String[] input, Object... keyValuePairs) {
		if (input == null) {
			plugin.getLogger().warn("Tried to replace values from a null message for.");
			return new String[] {"§cInvalid Message"};
		}

		// With no pairs, the same array instance the caller passed is returned.
		if (keyValuePairs.length == 0)
			return input;

		// Values come as alternating placeholder and replacement, so an odd count cannot be paired
		// and the input is returned unchanged.
		if (keyValuePairs.length % 2 != 0) {
			plugin.getLogger().warn(String.format("Placeholders and replacements do not have matching sizes! %s", Arrays.toString(input)));
			return input;
		}

		String cacheKey = generateCacheKey(input, keyValuePairs);
		// A cache hit returns the same array instance that was returned before, so callers share
		// it.
		String[] cached = cache.get(cacheKey);
		if (cached != null)
			return cached;

		Map<String, Object[]> replacementsMap = new HashMap<>();
		for (int i = 0; i < keyValuePairs.length; i += 2) {
			// A null replacement becomes the text "null", so the instanceof and getClass checks
			// below never see null.
			Object replacement = safeValue(keyValuePairs[i + 1]);

			// Handle different types dynamically
			Object[] replacementArray;
			if (replacement instanceof Collection) {
				replacementArray = ((Collection<?>) replacement).toArray();
			} else if (replacement.getClass().isArray()) {
				// Elements are read reflectively so primitive arrays such as int[] are boxed.
				replacementArray = new Object[Array.getLength(replacement)];
				for (int j = 0; j < replacementArray.length; j++)
					replacementArray[j] = Array.get(replacement, j);
			} else {
				replacementArray = new Object[] {replacement};
			}

			// A repeated placeholder overwrites the earlier one, so the last value given wins.
			replacementsMap.put(keyValuePairs[i].toString(), replacementArray);
		}

		String[] finalArray = processInputLines(input, replacementsMap);
		cache.put(cacheKey, finalArray);
		return finalArray;
	}

	// Helper method to process each line of the input
	private static String[] processInputLines(String[] input, Map<String, Object[]> replacementsMap) {
		ArrayList<String> resultList = new ArrayList<>();

		for (String line : input) {
			// Check if the line contains any placeholders and calculate the max size
			int maxReplacements = calculateMaxReplacementsForLine(line, replacementsMap);

			// A line that holds a list placeholder is copied once per element, up to the longest
			// list among its placeholders. Example: "%a% %b%" with a = [1, 2, 3] and b = [x] gives
			// "1 x", "2 ", "3 ".
			if (maxReplacements > 0) {
				// If ALL Placeholders are empty for the line, skip it
				if (allPlaceholdersEmpty(line, replacementsMap))
					continue;

				// If the line contains placeholders and has replacements
				for (int i = 0; i < maxReplacements; i++) {
					String modifiedLine = line;
					for (Map.Entry<String, Object[]> entry : replacementsMap.entrySet()) {
						String key = entry.getKey();
						Object[] values = entry.getValue();

						// Shorter lists run out and leave their placeholder blank on the later
						// copies.
						String replacementValue = i < values.length ? toString(values[i]) : "";
						// Replacement follows HashMap order, so text brought in by one replacement
						// may still be replaced by a key handled later.
						modifiedLine = modifiedLine.replace(key, replacementValue);
					}
					resultList.add(modifiedLine);
				}
			} else if (!lineRequiresReplacement(line, replacementsMap)) {
				// Only add the line if it doesn't require any replacements
				resultList.add(line);
			}
		}

		return resultList.toArray(new String[0]);
	}

	// Helper method to format any object to a clean string
	private static String toString(Object object) {
		// A one-element array prints as its only element rather than in brackets; a primitive
		// array throws ClassCastException here.
		if (object.getClass().isArray()) {
			if (((Object[]) object).length == 1)
				return ((Object[]) object)[0].toString();
			return Arrays.toString((Object[]) object);
		}

		return object.toString();
	}

	/**
	 * True only when the line has at least one empty-list placeholder and every other matching
	 * placeholder is empty too, either an empty list or the single value "". Any real value keeps
	 * the line.
	 */
	private static boolean allPlaceholdersEmpty(String line, Map<String, Object[]> replacementsMap) {
		boolean hasEmptyListPlaceholder = false;
		for (Map.Entry<String, Object[]> entry : replacementsMap.entrySet()) {
			if (line.contains(entry.getKey())) {
				Object[] values = entry.getValue();

				if (values.length == 0) {
					hasEmptyListPlaceholder = true;
				} else if (values.length == 1 && "".equals(values[0])) {
					continue;
				} else {
					return false;
				}
			}
		}
		return hasEmptyListPlaceholder;
	}

	// Helper method to calculate the maximum list size for a given line
	private static int calculateMaxReplacementsForLine(String line, Map<String, Object[]> replacementsMap) {
		int max = 0;
		for (Map.Entry<String, Object[]> entry : replacementsMap.entrySet()) {
			if (line.contains(entry.getKey())) {
				max = Math.max(max, entry.getValue().length);
			}
		}
		return max;
	}

	// Helper method to check if the line requires any replacement
	private static boolean lineRequiresReplacement(String line, Map<String, Object[]> replacementsMap) {
		for (String key : replacementsMap.keySet()) {
			if (line.contains(key))
				return true;
		}
		return false;
	}

	// Utility to safely handle null replacement values
	private static Object safeValue(Object value) {
		return value == null ? "null" : value;
	}

	/**
	 * The result is a fresh list each call, so changing it does not touch the cached array.
	 */
	public static List<String> replacePlaceholders(Plugin plugin, List<String> rawMessage, Object... values) {
		return Lists.newArrayList(replacePlaceholders(plugin, rawMessage.toArray(new String[0]), values));
	}

	public static List<String> replacePlaceholdersAndColors(Plugin plugin, List<String> rawMessage, Object... values) {
		String[] message = replacePlaceholders(plugin, rawMessage.toArray(new String[0]), values);
		return Lists.newArrayList(Colors.replaceColorCodes(message));
	}

	public static String[] replacePlaceholdersAndColors(Plugin plugin, String[] rawMessage, Object... values) {
		String[] message = replacePlaceholders(plugin, rawMessage, values);
		return Colors.replaceColorCodes(message);
	}

	public static String replacePlaceholdersAndColors(Plugin plugin, String rawMessage, Object... values) {
		// The caller's single line can be dropped when its placeholders have only empty lists, and
		// then an empty message is used.
		String[] replaced = replacePlaceholders(plugin, new String[] {rawMessage}, values);
		String message = replaced.length == 0 ? "" : replaced[0];
		return Colors.replaceColorCodes(message);
	}
}
