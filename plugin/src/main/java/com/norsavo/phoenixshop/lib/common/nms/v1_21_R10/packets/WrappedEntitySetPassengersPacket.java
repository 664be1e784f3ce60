/*
 * Wraps a mount packet built from a fake vehicle's server-side handle in the constructor and sent
 * to a player through the inherited sendPacket.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutMount;

public class WrappedEntitySetPassengersPacket extends WrappedPacket {

	@Getter
	private final Packet<?> packet;
	
	public WrappedEntitySetPassengersPacket(FakeEntityImpl vehicle) {
		this.packet = new PacketPlayOutMount(vehicle.getNmsEntity());
	}
	
}
