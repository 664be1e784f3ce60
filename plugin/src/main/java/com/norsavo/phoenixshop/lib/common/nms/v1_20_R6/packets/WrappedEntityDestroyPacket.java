/*
 * Builds, at construction, a destroy packet carrying only the fake entity's id, ready to be sent
 * through sendPacket from WrappedPacket to any number of players.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

public class WrappedEntityDestroyPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedEntityDestroyPacket(final FakeEntityImpl entity) {
        this.packet = new PacketPlayOutEntityDestroy(entity.getId());
    }
}
