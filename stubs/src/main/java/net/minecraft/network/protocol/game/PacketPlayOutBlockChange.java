// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutBlockChange), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPosition;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.IBlockData;

/**
 * The server's packet that shows another block at a position (Spigot name
 * PacketPlayOutBlockChange; Mojang ClientboundBlockUpdatePacket).
 */
public record PacketPlayOutBlockChange(BlockPosition position, IBlockData state) implements Packet<Object> {
}
