// Stand-in for PlaceholderAPI's static entry point (me.clip.placeholderapi.PlaceholderAPI).
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Replaces {@code %identifier_params%} in text through the registered expansions. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    private PlaceholderAPI() {
    }

    /**
     * Each placeholder goes to the expansion with the longest identifier it starts with (followed
     * by '_' or the end); one that no expansion answers stays as written.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.instance();
        if (text == null || plugin == null) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = resolve(plugin, player, matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String resolve(PlaceholderAPIPlugin plugin, OfflinePlayer player, String placeholder) {
        PlaceholderExpansion match = null;
        for (PlaceholderExpansion expansion : plugin.expansions()) {
            String identifier = expansion.getIdentifier();
            boolean prefix = placeholder.regionMatches(true, 0, identifier, 0, identifier.length())
                    && (placeholder.length() == identifier.length() || placeholder.charAt(identifier.length()) == '_');
            if (prefix && (match == null || identifier.length() > match.getIdentifier().length()))
                match = expansion;
        }
        if (match == null) return null;
        int start = Math.min(placeholder.length(), match.getIdentifier().length() + 1);
        return match.onRequest(player, placeholder.substring(start));
    }

}
