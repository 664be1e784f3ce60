/*
 * Base for the packet wrappers: subclasses supply getPacket(), and sendPacket hands that packet to
 * one player's server-side handle.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.entity.Player;

public abstract class WrappedPacket implements FakePacket {

    public abstract Packet<?> getPacket();

    @Override
    public void sendPacket(Player player) {
        // The cast requires a CraftPlayer; any other Player implementation throws
        // ClassCastException.
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        entityPlayer.g.b(getPacket());
    }
}
