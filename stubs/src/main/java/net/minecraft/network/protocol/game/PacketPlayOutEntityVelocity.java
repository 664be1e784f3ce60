// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3D;

/**
 * The server's packet that sets an entity's motion (Spigot name PacketPlayOutEntityVelocity; Mojang
 * ClientboundSetEntityMotionPacket).
 */
public record PacketPlayOutEntityVelocity(int id, Vec3D movement) implements Packet<Object> {
    public PacketPlayOutEntityVelocity(Entity entity) {
        this(entity.aA(), entity.dN());
    }
}
