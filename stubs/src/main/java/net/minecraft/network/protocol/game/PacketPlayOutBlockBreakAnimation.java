// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutBlockBreakAnimation), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPosition;
import net.minecraft.network.protocol.Packet;

/**
 * The server's packet that shows the cracks of a block being broken, stage 0 to 9 (Spigot name
 * PacketPlayOutBlockBreakAnimation; Mojang ClientboundBlockDestructionPacket).
 */
public record PacketPlayOutBlockBreakAnimation(int id, BlockPosition position, int stage) implements Packet<Object> {
}
