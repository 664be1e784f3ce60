/*
 * Builds an equipment packet for a fake entity that can wear items.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedSpawnEntityEquipmentPacket(
            FakeEquipableEntityImpl entity,
            List<Pair<EquipmentSlot, ItemStack>> items) {
        // The slot-item pairs are passed through as given, under the id of the server-side entity.
        this.packet = new ClientboundSetEquipmentPacket(entity.getNmsEntity().getId(), items);
    }
}
