/*
 * Wraps a player info remove packet that names exactly one UUID, so it targets a single entry on
 * the receiving client.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets;

import java.util.Collections;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;

public class WrappedPlayerInfoRemovePacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedPlayerInfoRemovePacket(UUID uuid) {
        this.packet = new ClientboundPlayerInfoRemovePacket(Collections.singletonList(uuid));
    }

}
