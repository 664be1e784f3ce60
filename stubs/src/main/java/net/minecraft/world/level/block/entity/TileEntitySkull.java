// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.level.block.entity.TileEntitySkull), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPosition;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutTileEntityData;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.state.IBlockData;

/**
 * The server's head block entity (Spigot name TileEntitySkull;
 * Mojang SkullBlockEntity): the profile, field {@code d}, whose skin the head shows.
 */
public class TileEntitySkull extends TileEntity {
    /** The owner's profile. */
    public ResolvableProfile d;

    public TileEntitySkull(BlockPosition position, IBlockData state) {
        super(position, state);
    }

    /**
     * The packet that sends this head's data to a viewer.
     */
    public Packet<?> d() {
        return new PacketPlayOutTileEntityData(position, "profile=" + d);
    }
}
