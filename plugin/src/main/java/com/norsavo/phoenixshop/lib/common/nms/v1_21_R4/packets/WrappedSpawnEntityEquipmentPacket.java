/*
 * Builds an equipment packet for a fake equipable entity from a caller-supplied list of slot and
 * item pairs. It stores the packet for delivery through sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {

    @Getter
    private final Packet<?> packet;

    public WrappedSpawnEntityEquipmentPacket(FakeEquipableEntityImpl entity, List<Pair<EnumItemSlot, ItemStack>> slots) {
        // Only the slots named in the list go into the packet. The first argument comes from the
        // handle's ar(), the same call the spawn wrapper passes first.
        this.packet = new PacketPlayOutEntityEquipment(
                entity.getNmsEntity().ar(),
                slots
        );
    }
}
