// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.ClientboundBundlePacket), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * The server's packet that delivers several packets at once, in order ({@code b()}).
 */
public record ClientboundBundlePacket(Iterable<Packet<?>> b) implements Packet<Object> {
}
