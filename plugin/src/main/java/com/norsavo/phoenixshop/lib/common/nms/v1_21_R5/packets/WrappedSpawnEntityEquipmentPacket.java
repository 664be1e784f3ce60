/*
 * Wraps an equipment packet for a fake equipable entity, pairing each slot with an item stack in
 * the order the caller's list gives them.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

@Getter
public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {
    private final Packet<?> packet;

    public WrappedSpawnEntityEquipmentPacket(
            FakeEquipableEntityImpl entity,
            List<Pair<EnumItemSlot, ItemStack>> items) {
        // The first argument comes from ao() on the NMS handle rather than getId() as the other
        // wrappers use; items is passed through unchanged.
        this.packet = new PacketPlayOutEntityEquipment(entity.getNmsEntity().ao(), items);
    }
}
