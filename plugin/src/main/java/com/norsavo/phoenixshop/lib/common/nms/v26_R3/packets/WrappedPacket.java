/*
 * Base for all wrapped packets: a subclass supplies the built packet and this class sends it to a
 * player.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

public abstract class WrappedPacket implements FakePacket {
    public abstract Packet<?> getPacket();

    /**
     * The player must be a CraftPlayer; any other implementation fails the cast.
     */
    @Override
    public void sendPacket(Player player) {
        ((CraftPlayer) player).getHandle().connection.send(this.getPacket());
    }
}
