/*
 * Holds a spawn packet built from a fake entity's NMS entity; several other wrapped packets here
 * refer to that entity by id.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

/**
 * Fake spawn entity packet.
 *
 */
public class WrappedSpawnEntityPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedSpawnEntityPacket(FakeEntityImpl entity) {
        // Built once here; the same instance goes to every viewer.
        this.packet = new PacketPlayOutSpawnEntity(entity.getNmsEntity());
    }
}
