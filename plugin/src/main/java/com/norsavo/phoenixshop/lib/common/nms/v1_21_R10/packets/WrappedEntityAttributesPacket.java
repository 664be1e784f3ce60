/*
 * Wraps one attribute update packet for a fake living entity, built once at construction and
 * delivered by the inherited sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeLivingEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;

public class WrappedEntityAttributesPacket extends WrappedPacket {

	@Getter
	private final Packet<?> packet;
	
	public WrappedEntityAttributesPacket(FakeLivingEntityImpl entity) {
		// Uses the entity id and the value of its handle's fp().c(), both read when the wrapper is
		// constructed.
		this.packet = new PacketPlayOutUpdateAttributes(entity.getId(), entity.getNmsEntity().fp().c());
	}
	
}
