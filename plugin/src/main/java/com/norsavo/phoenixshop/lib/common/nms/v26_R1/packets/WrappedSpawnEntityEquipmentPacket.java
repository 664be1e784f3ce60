/*
 * Builds a set-equipment packet that puts each given slot and item pair on a fake equipable
 * entity. The entity id is read from its NMS entity, not from the wrapper's own getId.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * A NMS implementation of a packet that equips a Fake Equipable Entity
 */
@Getter
public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {

    private final Packet<?> packet;

    public WrappedSpawnEntityEquipmentPacket(FakeEquipableEntityImpl entity, List<Pair<EquipmentSlot, ItemStack>> items) {
        this.packet = new ClientboundSetEquipmentPacket(entity.getNmsEntity().getId(), items);
    }

}
