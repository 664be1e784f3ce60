/*
 * Holds an equipment packet for a fake equipable entity, passing the caller's list of slot and
 * item pairs to the packet as given.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {

    @Getter
    Packet<?> packet;

    public WrappedSpawnEntityEquipmentPacket(FakeEquipableEntityImpl entity, List<Pair<EnumItemSlot, ItemStack>> items) {
        // The first argument comes from az() on the NMS entity, the same call the spawn wrapper
        // passes first.
        this.packet = new PacketPlayOutEntityEquipment(entity.getNmsEntity().az(), items);
    }

}
