/*
 * Wraps an equipment packet for a fake equipable entity, carrying the caller's list of slot and
 * item stack pairs unchanged; it is built in the constructor and sent by the inherited sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets;

import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeEquipableEntityImpl;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

public class WrappedSpawnEntityEquipmentPacket extends WrappedPacket {
	
	@Getter
	private final Packet<?> packet;
	
	public WrappedSpawnEntityEquipmentPacket(FakeEquipableEntityImpl entity, List<Pair<EnumItemSlot, ItemStack>> equipment) {
		// The entity is referenced by its handle's az() value, the same call whose result the
		// spawn packet wrapper passes as its first argument.
		this.packet = new PacketPlayOutEntityEquipment(entity.getNmsEntity().az(), equipment);
	}
	
}
