// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

/**
 * The server's packet that shows the items in an entity's equipment slots (Spigot name
 * PacketPlayOutEntityEquipment; Mojang ClientboundSetEquipmentPacket).
 */
public record PacketPlayOutEntityEquipment(int id, List<Pair<EnumItemSlot, ItemStack>> slots) implements Packet<Object> {
}
