// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;

/**
 * The server's packet that sends an entity's attributes (Spigot name
 * PacketPlayOutUpdateAttributes; Mojang ClientboundUpdateAttributesPacket).
 */
public record PacketPlayOutUpdateAttributes(int id, List<AttributeModifiable> attributes) implements Packet<Object> {
    public PacketPlayOutUpdateAttributes(int id, Collection<AttributeModifiable> attributes) {
        this(id, List.copyOf(attributes));
    }
}
