/*
 * Base for every packet wrapper here: subclasses supply the built packet through getPacket, and
 * sendPacket delivers it to one Bukkit player by casting to CraftPlayer and passing it to p.c.b on
 * the handle.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.entity.Player;

public abstract class WrappedPacket implements FakePacket {
    public abstract Packet<?> getPacket();

    @Override
    public void sendPacket(final Player player) {
        // The cast throws ClassCastException for any Player that is not a CraftPlayer.
        final EntityPlayer p = ((CraftPlayer)player).getHandle();
        p.c.b(getPacket());
    }
}
