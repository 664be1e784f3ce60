/*
 * Wraps a PacketPlayOutEntityEquipment pairing slots with item stacks for a fake equipable entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeEquipableEntityImpl;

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
        // The first argument is ar() from the NMS entity, not the wrapper's getId(); the items
        // list is passed through as given.
        packet = (Packet<?>) new PacketPlayOutEntityEquipment(entity.getNmsEntity().ar(), items);
    }

}
