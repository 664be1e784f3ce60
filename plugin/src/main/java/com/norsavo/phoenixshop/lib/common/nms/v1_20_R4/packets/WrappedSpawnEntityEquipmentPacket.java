/*
 * Holds an equipment packet that sets slot and item pairs on a fake equipable entity for viewers.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Fake spawn entity equipment packet.
 *
 */
public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    public WrappedSpawnEntityEquipmentPacket(FakeEquipableEntityImpl entity, List<Pair<EnumItemSlot, ItemStack>> items) {
        // The id comes from the NMS entity's aj(), not getId(), and the caller's items list is
        // passed on as given.
        this.packet = new PacketPlayOutEntityEquipment(entity.getNmsEntity().aj(), items);
    }
}
