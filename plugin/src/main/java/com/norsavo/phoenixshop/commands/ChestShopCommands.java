package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.PhoenixShop;

import java.util.Collections;

import lombok.Getter;

/**
 * Owns the /chestshop command registration.
 */
public class ChestShopCommands {

    private final PhoenixShop plugin;

    @Getter
    private final ChestShopCommand nodes;

    public ChestShopCommands(PhoenixShop plugin) {
        this.plugin = plugin;
        // The name given here is only the holder's; the name it is registered under comes from the
        // command settings on sync.
        this.nodes = new ChestShopCommand("chestshop", Collections.emptyList());
    }

    public void register() {
        // Registered under the id "chest-shop" with default name chestshop and alias cs;
        // canDisable true lets the configuration turn it off.
        plugin.getCommands().add("chest-shop", nodes, "chestshop", java.util.Collections.singletonList("cs"), true);
    }

    /**
     * Returns the command label as seen in the Bukkit Commands.
     */
    public String getLabel() {
        // Falls back to the configured or default name when the command is not registered right
        // now.
        return plugin.getCommands().label("chest-shop");
    }

    /**
     * Returns the real, external name of the given subcommand.
     */
    public String subcommand(String internalName) {
        return plugin.getCommands().subcommand("chest-shop", internalName);
    }

    /**
     * Synchronizes this command with the command map.
     */
    public boolean sync() {
        // Syncs every configured command, not only this one; returns whether any registration
        // changed.
        return plugin.getCommands().sync();
    }

    public void resendCommands() {
        plugin.getCommands().resendCommands();
    }
}
