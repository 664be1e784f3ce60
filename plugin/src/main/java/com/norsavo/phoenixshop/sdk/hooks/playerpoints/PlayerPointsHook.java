/*
 * Wraps the PlayerPoints API to read, add and remove a player's points by UUID. load looks the
 * plugin up by name and keeps its API only when that plugin is a PlayerPoints instance. unload
 * drops the API again. look, give and take throw IllegalArgumentException while no API is held,
 * and has builds on look.
 */
package com.norsavo.phoenixshop.sdk.hooks.playerpoints;

import com.google.common.base.Preconditions;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Hooks into the PlayerPoints plugin to provide points currency.
 */
public class PlayerPointsHook extends ServerHook {
    private PlayerPointsAPI api;

    protected PlayerPointsHook() {

    }

    public void init() {

    }

    public void load() {
        var plugin = Bukkit.getPluginManager().getPlugin("PlayerPoints");
        // instanceof is false for a null result, so a missing plugin leaves api null instead of
        // throwing.
        api = plugin instanceof PlayerPoints ? ((PlayerPoints) plugin).getAPI() : null;
    }

    public void unload() {
        if (api != null)
            api = null;
    }

    public void reload() {
        unload();
        load();
    }

    @Override
    public PlayerPointsHookProvider getProvider() {
        return (PlayerPointsHookProvider) super.getProvider();
    }

    public int look(OfflinePlayer player) {
        Preconditions.checkArgument(api != null, "PlayerPoints not found or initialized.");
        return api.look(player.getUniqueId());
    }

    public boolean give(OfflinePlayer player, int amount) {
        Preconditions.checkArgument(api != null, "PlayerPoints not found or initialized.");
        return api.give(player.getUniqueId(), amount);
    }

    public boolean take(OfflinePlayer player, int amount) {
        Preconditions.checkArgument(api != null, "PlayerPoints not found or initialized.");
        return api.take(player.getUniqueId(), amount);
    }

    public boolean has(OfflinePlayer player, int amount) {
        // This goes through look, so it has the same precondition; a balance equal to the amount
        // counts as enough, so 100 against 100 gives true.
        return look(player) >= amount;
    }

    public String format(int amount) {
        // Gives bare digits with no unit, so 1500 becomes "1500".
        return String.valueOf(amount);
    }
}
