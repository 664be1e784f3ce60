// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutPlayerListHeaderFooter), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;

/**
 * The server's packet that sets the text above and below the player list (Spigot name
 * PacketPlayOutPlayerListHeaderFooter; Mojang ClientboundTabListPacket).
 */
public record PacketPlayOutPlayerListHeaderFooter(IChatBaseComponent header, IChatBaseComponent footer) implements Packet<Object> {
}
