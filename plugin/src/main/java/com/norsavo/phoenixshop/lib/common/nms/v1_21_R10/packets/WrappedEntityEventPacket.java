/*
 * Wraps an entity status packet that pairs a fake entity's server-side handle with a caller-chosen
 * event byte, built once and sent through the inherited sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;

public class WrappedEntityEventPacket extends WrappedPacket {

	@Getter
	private final Packet<?> packet;
	
	public WrappedEntityEventPacket(FakeEntityImpl entity, byte eventId) {
		this.packet = new PacketPlayOutEntityStatus(entity.getNmsEntity(), eventId);
	}
	
}
