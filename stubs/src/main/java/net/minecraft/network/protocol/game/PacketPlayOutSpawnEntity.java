// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.Vec3D;

/**
 * The server's packet that makes an entity appear (Spigot name PacketPlayOutSpawnEntity; Mojang
 * ClientboundAddEntityPacket); {@code b()} is the entity id.
 */
public record PacketPlayOutSpawnEntity(int b, UUID uuid, double x, double y, double z, float xRot, float yRot,
                                       EntityTypes<?> type, int data, Vec3D movement, double yHeadRot) implements Packet<Object> {
}
