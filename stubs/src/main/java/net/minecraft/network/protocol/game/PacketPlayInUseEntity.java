// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayInUseEntity), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.EnumHand;
import net.minecraft.world.phys.Vec3D;

/**
 * The server's packet a player sends on attacking or using an entity (Spigot name
 * PacketPlayInUseEntity; Mojang ServerboundInteractPacket). The entity id is its private field
 * {@code b}, which the adapter reads by reflection. Without a hand it is an attack; with a hand
 * and a location, a use at that point of the entity; with a hand alone, a plain use.
 */
public record PacketPlayInUseEntity(int b, EnumHand hand, Vec3D location) implements Packet<Object> {

    /**
     * Calls the handler's method for this kind of use.
     */
    public void a(c handler) {
        if (hand == null)
            handler.a();
        else if (location == null)
            handler.a(hand);
        else
            handler.a(hand, location);
    }

    /**
     * Handler of the three kinds of use: attack, use, and use at a point.
     */
    public interface c {
        void a();

        void a(EnumHand hand);

        void a(EnumHand hand, Vec3D location);
    }
}
