/*
 * Adapts the Essentials plugin to the vanish hook contract. Each vanish method looks up the
 * Essentials user for a Bukkit player, then reads or changes that user's vanish flag or last
 * location. The plugin instance is fetched in load and cleared in unload, so these methods depend
 * on load having run first.
 */
package com.norsavo.phoenixshop.sdk.hooks.essentials;

import com.earth2me.essentials.Essentials;
import com.earth2me.essentials.User;
import com.norsavo.phoenixshop.sdk.hooks.vanish.VanishHook;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class EssentialsHook extends VanishHook {

    private Essentials essentials;

    protected EssentialsHook() {
    }

    @Override
    public void init() {
        // No-op
    }

    @Override
    public void load() {
        // The cast assumes the plugin registered as "Essentials" is an Essentials instance; if no
        // such plugin is loaded, the field stays null.
        this.essentials = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");
    }

    @Override
    public void unload() {
        this.essentials = null;
    }

    @Override
    public void reload() {
        // The cached instance is dropped before fetching it again, so a replaced plugin instance
        // is picked up.
        unload();
        load();
    }

    @Override
    public EssentialsHookProvider getProvider() {
        // The cast holds because EssentialsHookProvider.createHook attaches itself as this hook's
        // provider.
        return (EssentialsHookProvider) super.getProvider();
    }

    @Override
    public boolean isVanished(Player player) {
        User cUser = essentials.getUser(player);
        // A player with no Essentials user counts as not vanished. Unvanish and trySetBackLocation
        // also skip such players without error.
        return cUser != null && cUser.isVanished();
    }

    @Override
    public void unvanish(Player player) {
        User cUser = essentials.getUser(player);
        if (cUser != null) cUser.setVanished(false);
    }

    @Override
    public void trySetBackLocation(Player player) {
        User cUser = essentials.getUser(player);
        if (cUser != null) cUser.setLastLocation();
    }
}
