package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Builds an equipment packet from al() of the fake entity's NMS entity and the caller's slot and
 * item pairs, which are passed in as given without copying or checking.
 */
public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedSpawnEntityEquipmentPacket(final FakeEquipableEntityImpl entity, final List<Pair<EnumItemSlot, ItemStack>> items) {
        this.packet = new PacketPlayOutEntityEquipment(entity.getNmsEntity().al(), items);
    }
}
