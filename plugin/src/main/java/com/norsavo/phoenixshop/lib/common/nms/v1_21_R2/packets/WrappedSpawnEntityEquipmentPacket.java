/*
 * Wraps an entity equipment packet for an equipable entity, pairing each slot with an item stack
 * from the list the caller supplies.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

@Getter
public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedSpawnEntityEquipmentPacket(FakeEquipableEntityImpl entity, List<Pair<EnumItemSlot, ItemStack>> items) {
        // The id comes from an() on the server-side entity, not from a wrapper getter, and the
        // caller's list goes straight to the packet constructor.
        this.packet = new PacketPlayOutEntityEquipment(entity.getNmsEntity().an(), items);
    }

}
