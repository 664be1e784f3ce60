/*
 * Base for the packet wrappers. Subclasses supply a built NMS packet, and sendPacket pushes it
 * down the given player's connection. The player must be a CraftPlayer, because any other Player
 * implementation fails the cast.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

public abstract class WrappedPacket implements FakePacket {

    public abstract Packet<?> getPacket();

    @Override
    public void sendPacket(Player player) {
        ((CraftPlayer) player).getHandle().connection.send(getPacket());
    }

}
