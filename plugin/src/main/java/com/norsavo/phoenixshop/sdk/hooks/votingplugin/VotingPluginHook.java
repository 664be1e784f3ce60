package com.norsavo.phoenixshop.sdk.hooks.votingplugin;

import com.bencodez.votingplugin.VotingPluginMain;
import com.bencodez.votingplugin.user.VotingPluginUser;
import com.google.common.base.Preconditions;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public class VotingPluginHook extends ServerHook {

    private VotingPluginMain api;

    protected VotingPluginHook() {}

    @Override
    public void init() {}

    @Override
    public void load() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("VotingPlugin");
        // Any plugin registered under that name that is not a VotingPluginMain leaves the api
        // null, so later calls fail the precondition instead of a cast.
        this.api = plugin instanceof VotingPluginMain ? (VotingPluginMain) plugin : null;
    }

    @Override
    public void unload() {
        if (api != null) {
            api = null;
        }
    }

    @Override
    public void reload() {
        // Drops the old reference first so a plugin that disappeared since the last load leaves
        // the hook without an api.
        unload(); load();
    }

    @Override
    public VotingPluginHookProvider getProvider() {
        // Safe only because createHook() in VotingPluginHookProvider is what sets the provider.
        return (VotingPluginHookProvider) super.getProvider();
    }

    // Gets VotingPlugin's user by OfflinePlayer
    private VotingPluginUser getUser(OfflinePlayer player) {
        // Every points operation goes through here, so calls made before load() or after unload()
        // fail fast with IllegalArgumentException.
        Preconditions.checkArgument(api != null, "VotingPlugin not found or initialized.");
        return api.getUser(player.getUniqueId());
    }

    // Gets the amount of points of the player
    public int getPoints(OfflinePlayer player) {
        return getUser(player).getPoints();
    }

    // Adds points to the player
    public int addPoints(OfflinePlayer player, int amount) {
        return getUser(player).addPoints(amount);
    }

    // Removes points from the player
    public boolean removePoints(OfflinePlayer player, int amount) {
        return getUser(player).removePoints(amount);
    }

    // Sets points to the player
    public void setPoints(OfflinePlayer player, int amount) {
        getUser(player).setPoints(amount);
    }

    // Checks if the player has x amount of points
    public boolean has(OfflinePlayer player, int amount) {
        // Amounts of zero or below always pass, since points are compared with >= and not checked
        // for sign.
        return getPoints(player) >= amount;
    }

    // Formats the amount as a plain number
    public String format(int amount) {
        return String.valueOf(amount);
    }
}
