/*
 * Wraps the Geyser API for a Bukkit player, looking each player up by UUID to tell whether they
 * joined through Bedrock, read their connection's input mode and send them Cumulus forms; the
 * lifecycle methods do nothing.
 */
package com.norsavo.phoenixshop.sdk.hooks.geyser;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;

public class GeyserHook extends ServerHook {
    protected GeyserHook() {}
    
    @Override
    public void init() {}
    
    @Override
    public void load() {}
    
    @Override
    public void unload() {}
    
    @Override
    public void reload() {
        unload();
        load();
    }
    
    public boolean isBedrockPlayer(Player player) {
        return GeyserApi.api().isBedrockPlayer(player.getUniqueId());
    }
    
    /**
     * Returns "UNKNOWN" when Geyser holds no connection for the player's UUID, and otherwise the
     * name of the input-mode enum.
     */
    public String getInputMode(Player player) {
        GeyserConnection connection = GeyserApi.api().connectionByUuid(player.getUniqueId());
        if (connection == null) {
            return "UNKNOWN";
        }
        return connection.inputMode().name();
    }
    
    public boolean sendForm(Player player, Form form) {
        return GeyserApi.api().sendForm(player.getUniqueId(), form);
    }
}
