// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;

/**
 * The server's packet that shows a title.
 */
public record ClientboundSetTitleTextPacket(IChatBaseComponent text) implements Packet<Object> {
}
