// Stand-in for Floodgate's API (org.geysermc.floodgate.api.FloodgateApi).
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.geysermc.floodgate.util.InputMode;

import stubs.plugins.BedrockPlayers;

public class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID player) {
        return BedrockPlayers.isBedrock(player);
    }

    /** Null for a Java Edition player. */
    public FloodgatePlayer getPlayer(UUID player) {
        return isFloodgatePlayer(player) ? new FloodgatePlayer(player, InputMode.UNKNOWN) : null;
    }

    /** False when the player is not an online Bedrock player. */
    public boolean sendForm(UUID player, Form form) {
        return BedrockPlayers.send(player, form);
    }
}
