// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutMount), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * The server's packet that sets the passengers of an entity (Spigot name PacketPlayOutMount; Mojang
 * ClientboundSetPassengersPacket).
 */
public record PacketPlayOutMount(int vehicle, List<Integer> passengers) implements Packet<Object> {
    public PacketPlayOutMount(Entity vehicle) {
        this(vehicle.aA(), vehicle.aS.stream().map(Entity::aA).toList());
    }
}
