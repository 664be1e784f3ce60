// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.Packet), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol;

/**
 * The server's packet type; T is the kind of listener that handles
 * it. Each packet's toString tells what it carries, for the stand-in server to print.
 */
public interface Packet<T> {
}
