// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * The server's packet that turns an entity's head; the yaw is in 1/256 turns (Spigot name
 * PacketPlayOutEntityHeadRotation; Mojang ClientboundRotateHeadPacket).
 */
public record PacketPlayOutEntityHeadRotation(int id, byte yHeadRot) implements Packet<Object> {
    public PacketPlayOutEntityHeadRotation(Entity entity, byte yHeadRot) {
        this(entity.aA(), yHeadRot);
    }
}
