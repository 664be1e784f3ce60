package com.norsavo.phoenixshop.sdk.hooks.vanish;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * Reads the "vanished" metadata that vanish plugins set on a player; it can only read it.
 */
public class MetadataVanishHook extends VanishHook {

    protected MetadataVanishHook() {
    }

    @Override
    public void init() {
    }

    @Override
    public void load() {
    }

    @Override
    public void unload() {
    }

    @Override
    public void reload() {
    }

    @Override
    public MetadataVanishHookProvider getProvider() {
        return (MetadataVanishHookProvider) super.getProvider();
    }

    @Override
    public boolean isVanished(Player player) {
        // Any plugin's true value counts.
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) return true;
        }
        return false;
    }

    @Override
    public void unvanish(Player player) {
        // No-op: the vanishing plugin owns the state, and removing its metadata would not unvanish.
    }
}
