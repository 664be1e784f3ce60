/*
 * Base for the packet wrappers: subclasses supply getPacket, and sendPacket casts the player to
 * CraftPlayer, throwing ClassCastException otherwise, before passing the packet through the
 * handle's f field.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.v1_21_R4.entity.CraftPlayer;
import org.bukkit.entity.Player;

public abstract class WrappedPacket implements FakePacket {
    public abstract Packet<?> getPacket();

    @Override
    public void sendPacket(Player player) {
        ((CraftPlayer) player).getHandle().f.b(this.getPacket());
    }
}
