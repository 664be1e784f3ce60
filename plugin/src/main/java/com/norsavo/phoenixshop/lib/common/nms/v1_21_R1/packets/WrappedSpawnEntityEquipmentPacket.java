/*
 * Wraps an equipment packet that sends the given slot and item pairs for a fake equipable entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedSpawnEntityEquipmentPacket(FakeEquipableEntityImpl entity, List<Pair<EnumItemSlot, ItemStack>> items) {
        // The packet is keyed by an() on the server-side entity, and the items list is passed as
        // given, so its slots and order are the caller's.
        this.packet = new PacketPlayOutEntityEquipment(entity.getNmsEntity().an(), items);
    }
}
