/*
 * Builds an equipment packet for a fake equipable entity from a list of slot and item pairs that
 * the caller supplies.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    /**
     * The id comes from getNmsEntity().aA(), not from the wrapper's getId(). The items list is
     * handed over as given, so it must hold every pair the caller wants shown.
     */
    public WrappedSpawnEntityEquipmentPacket(FakeEquipableEntityImpl entity, List<Pair<EnumItemSlot, ItemStack>> items) {
        this.packet = new PacketPlayOutEntityEquipment(entity.getNmsEntity().aA(), items);
    }
}
