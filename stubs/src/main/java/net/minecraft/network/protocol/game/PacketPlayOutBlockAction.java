// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutBlockAction), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPosition;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;

/**
 * The server's packet that plays a block action, e.g. a chest lid moving (Spigot name
 * PacketPlayOutBlockAction; Mojang ClientboundBlockEventPacket).
 */
public record PacketPlayOutBlockAction(BlockPosition position, Block block, int type, int data) implements Packet<Object> {
}
