// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * The server's packet that sets how long titles fade in, stay and fade out, in ticks.
 */
public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<Object> {
}
