// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * The server's packet that moves an entity to its current position and rotation.
 */
public record ClientboundEntityPositionSyncPacket(int id, double x, double y, double z, float yRot, float xRot, boolean onGround) implements Packet<Object> {

    public static ClientboundEntityPositionSyncPacket a(Entity entity) {
        return new ClientboundEntityPositionSyncPacket(entity.aA(), entity.dP(), entity.dR(), entity.dV(), entity.ec(), entity.ee(), entity.isOnGround());
    }
}
