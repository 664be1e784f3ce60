/*
 * Wraps a velocity packet built from a fake entity's handle at construction; sendPacket sends that
 * same packet object on every call.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;

public class WrappedEntityVelocityPacket extends WrappedPacket{

	@Getter
	private final Packet<?> packet;
	
	public WrappedEntityVelocityPacket(FakeEntityImpl entity) {
		this.packet = new PacketPlayOutEntityVelocity(entity.getNmsEntity());
	}
	
}
