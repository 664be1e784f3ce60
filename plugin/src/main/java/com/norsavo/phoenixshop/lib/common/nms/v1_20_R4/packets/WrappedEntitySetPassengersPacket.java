/*
 * Holds a mount packet built from a fake entity's NMS entity, for sending its passenger links to
 * viewers.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutMount;

/**
 * Fake entity set passengers packet.
 *
 */
public class WrappedEntitySetPassengersPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedEntitySetPassengersPacket(FakeEntityImpl entity) {
        // Built once here; the same instance goes to every viewer.
        this.packet = new PacketPlayOutMount(entity.getNmsEntity());
    }
}
