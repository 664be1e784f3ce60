// Stand-in for PlaceholderAPI's PlaceholderExpansion: a set of placeholders under one identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered when PlaceholderAPI reloads its expansions. */
    public boolean persist() {
        return false;
    }

    /** The value of {@code %identifier_params%}, or null when the placeholder is unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when PlaceholderAPI is not enabled or the identifier is taken. */
    public boolean register() {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.instance();
        return plugin != null && plugin.register(this);
    }

    public boolean unregister() {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.instance();
        return plugin != null && plugin.unregister(this);
    }
}
