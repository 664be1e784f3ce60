/*
 * Wraps a teleport packet created once, in the constructor, from the entity's server-side object;
 * each sendPacket call passes that same packet on.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;

@Getter
public class WrappedEntityTeleportPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedEntityTeleportPacket(FakeEntityImpl entity) {
        this.packet = new PacketPlayOutEntityTeleport(entity.getNmsEntity());
    }

}
