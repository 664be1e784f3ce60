// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutEntityStatus), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * The server's packet that plays an entity event, e.g. the totem animation (Spigot name
 * PacketPlayOutEntityStatus; Mojang ClientboundEntityEventPacket).
 */
public record PacketPlayOutEntityStatus(int id, byte event) implements Packet<Object> {
    public PacketPlayOutEntityStatus(Entity entity, byte event) {
        this(entity.aA(), event);
    }
}
