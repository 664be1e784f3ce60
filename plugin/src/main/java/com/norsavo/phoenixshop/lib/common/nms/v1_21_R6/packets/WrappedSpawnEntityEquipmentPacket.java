/*
 * Wraps a PacketPlayOutEntityEquipment for an equipable fake entity, pairing each slot with the
 * item stack the caller wants shown there.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeEquipableEntityImpl;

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
            List<Pair<EnumItemSlot, ItemStack>> equipment
    ) {
        // The caller's list goes in unchanged; the first argument is ar() read from the NMS
        // entity.
        this.packet = new PacketPlayOutEntityEquipment(entity.getNmsEntity().ar(), equipment);
    }
}
