package com.norsavo.phoenixshop.sdk.hooks.placeholderapi.expansions;

import org.bukkit.OfflinePlayer;

/**
 * Request a placeholder.
 */
public interface PlaceholderRequester {
    /**
     * @param player
     *        The player you want to get a placeholder for. Null if no
     *        player is specified/available
     * @param params
     *        Everything after your identifier in the placeholder.
     * @return
     *        null if your expansion does not have a matching placeholder / an invalid one
     *        string with matching value.
     */
    String onRequest(OfflinePlayer player, String params);
}
