/*
 * Base for the packet wrappers: each subclass supplies getPacket(), and sendPacket hands that
 * packet to g.b() on the player's handle.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.v1_21_R6.entity.CraftPlayer;
import org.bukkit.entity.Player;

public abstract class WrappedPacket implements FakePacket {

    public abstract Packet<?> getPacket();

    @Override
    public void sendPacket(Player player) {
        (((CraftPlayer) player).getHandle()).g.b(getPacket());
    }

}
