/*
 * Wraps an equipment packet for a fake equipable entity, pairing a value read from its NMS handle
 * with the caller's list of slot and item pairs.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {

    @Getter private final Packet<?> packet;

    /**
     * The list is passed on here without checking or filtering, so the caller alone decides which
     * slots appear and in what order.
     */
    public WrappedSpawnEntityEquipmentPacket(FakeEquipableEntityImpl entity, List<Pair<EnumItemSlot, ItemStack>> builder) {
        this.packet = new PacketPlayOutEntityEquipment(entity.getNmsEntity().ar(), builder);
    }

}
