package com.norsavo.phoenixshop.util;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Resolves a typed player name to a player. Online names also match when the typed name omits
 * the leading prefix characters of the real name.
 */
public final class PlayerNames {

    private PlayerNames() {
    }

    /** @return the online player for a typed name, preferring an exact match over a prefixless one. */
    public static Player online(String typed) {
        if (typed == null) {
            return null;
        }
        String wanted = typed.trim();
        if (wanted.isEmpty()) {
            return null;
        }
        Player prefixless = null;
        // The loop keeps going after a prefixless hit, so an exact match later in the list still
        // wins; among prefixless matches the first in iteration order is kept.
        for (Player player : Bukkit.getOnlinePlayers()) {
            String name = player.getName();
            if (name.equalsIgnoreCase(wanted)) {
                return player;
            }
            // Example: a real name "_.Steve" becomes "_.Steve" because '_' stops the stripping,
            // while ".Steve" becomes "Steve".
            if (prefixless == null && stripped(name).equalsIgnoreCase(wanted)) {
                prefixless = player;
            }
        }
        return prefixless;
    }

    /** @return a named player, online or offline. */
    public static OfflinePlayer known(String typed) {
        Player online = online(typed);
        if (online != null) {
            return online;
        }
        if (typed == null || typed.trim().isEmpty()) {
            return null;
        }
        String wanted = typed.trim();
        // Offline lookup needs an exact case-insensitive name; prefixless matching applies only to
        // online players.
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            // Offline players can have no recorded name, so null names are skipped.
            String name = player.getName();
            if (name != null && name.equalsIgnoreCase(wanted)) {
                return player;
            }
        }
        return null;
    }

    // Drops every leading character that is not a letter, digit or '_'.
    static String stripped(String name) {
        int start = 0;
        while (start < name.length() && !Character.isLetterOrDigit(name.charAt(start)) && name.charAt(start) != '_') {
            start++;
        }
        return name.substring(start);
    }
}
