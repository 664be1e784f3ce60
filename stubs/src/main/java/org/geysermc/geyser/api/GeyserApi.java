// Stand-in for Geyser's API (org.geysermc.geyser.api.GeyserApi).
package org.geysermc.geyser.api;

import java.util.UUID;

import org.geysermc.cumulus.form.Form;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.util.InputMode;

import stubs.plugins.BedrockPlayers;

public class GeyserApi {
    private static final GeyserApi API = new GeyserApi();

    public static GeyserApi api() {
        return API;
    }

    public boolean isBedrockPlayer(UUID player) {
        return BedrockPlayers.isBedrock(player);
    }

    /** Null for a Java Edition player. */
    public GeyserConnection connectionByUuid(UUID player) {
        return isBedrockPlayer(player) ? new GeyserConnection(player, InputMode.UNKNOWN) : null;
    }

    /** False when the player is not an online Bedrock player. */
    public boolean sendForm(UUID player, Form form) {
        return BedrockPlayers.send(player, form);
    }
}
