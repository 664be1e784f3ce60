// Stand-in for Floodgate's FloodgatePlayer (org.geysermc.floodgate.api.player.FloodgatePlayer).
package org.geysermc.floodgate.api.player;

import java.util.UUID;

import lombok.Getter;

import org.geysermc.floodgate.util.InputMode;

@Getter
public class FloodgatePlayer {
    private final UUID javaUniqueId;
    private final InputMode inputMode;

    public FloodgatePlayer(UUID javaUniqueId, InputMode inputMode) {
        this.javaUniqueId = javaUniqueId;
        this.inputMode = inputMode;
    }
}
