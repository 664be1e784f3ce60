// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.codec.StreamCodec), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.codec;

/**
 * The server's packet codec (StreamCodec): reads a value from a
 * buffer.
 */
public interface StreamCodec<B, V> {
    V decode(B buffer);
}
