package com.norsavo.phoenixshop.sdk.hooks.vanish;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import org.bukkit.entity.Player;

/**
 * Abstract vanish behavior shared by every vanish hook implementation.
 * <p>
 * Implementations either query a concrete vanish plugin (e.g. Essentials) or rely
 * on a generic, cross-plugin contract (e.g. metadata-based detection).
 */
public abstract class VanishHook extends ServerHook {

    /**
     * Checks if the player is currently vanished.
     *
     * @param player the player to check
     * @return true if the player is vanished
     */
    public abstract boolean isVanished(Player player);

    /**
     * Unvanishes the player.
     *
     * @param player the player to unvanish
     */
    public abstract void unvanish(Player player);

    /**
     * Attempts to update the player's "last location" so commands like {@code /back}
     * restore them to where they were before teleporting. No-op by default.
     *
     * @param player the player to update
     */
    public void trySetBackLocation(Player player) {
    }
}
