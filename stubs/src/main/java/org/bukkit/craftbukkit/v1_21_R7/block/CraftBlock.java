// Stand-in for the server's blocks (CraftBukkit's CraftBlock): a position in a world whose type and data live in the world.
package org.bukkit.craftbukkit.v1_21_R7.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.WorldServer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

public class CraftBlock implements Block {

    private final CraftWorld world;
    private final int x;
    private final int y;
    private final int z;

    public CraftBlock(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    public CraftWorld getCraftWorld() {
        return world;
    }

    /** The server-side world (NMS) the block is in. */
    public WorldServer getHandle() {
        return world.getHandle();
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(this);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Location getLocation(Location loc) {
        if (loc != null) {
            loc.setWorld(world);
            loc.setX(x);
            loc.setY(y);
            loc.setZ(z);
            loc.setYaw(0);
            loc.setPitch(0);
        }
        return loc;
    }

    @Override
    public Material getType() {
        return world.getData(x, y, z).getMaterial();
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        world.setData(x, y, z, CraftBlockData.newData(type, null));
    }

    @Override
    public BlockData getBlockData() {
        return world.getData(x, y, z).clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setData(x, y, z, (CraftBlockData) data);
    }

    /** A snapshot of the block: its type, data and block entity (a chest, sign... gets its own kind of state). */
    @Override
    public BlockState getState() {
        return CraftBlockState.of(this, world.getData(x, y, z), world.getBlockEntity(x, y, z), true);
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    @Override
    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override
    public BlockFace getFace(Block block) {
        for (BlockFace face : BlockFace.values()) {
            if (x + face.getModX() == block.getX() && y + face.getModY() == block.getY() && z + face.getModZ() == block.getZ()) {
                return face;
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }

    @Override
    public BoundingBox getBoundingBox() {
        return isPassable() ? new BoundingBox(x, y, z, x, y, z) : new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
    }

    /** Breaks the block: its container contents and the block itself (as an item) drop in the world. */
    @Override
    public boolean breakNaturally() {
        if (isEmpty()) {
            return false;
        }
        for (ItemStack drop : getDrops()) {
            world.dropItemNaturally(getLocation(), drop);
        }
        setType(Material.AIR);
        return true;
    }

    @Override
    public Collection<ItemStack> getDrops() {
        List<ItemStack> drops = new ArrayList<>();
        Material type = getType();
        if (type.isAir() || type == Material.BEDROCK) {
            return drops;
        }
        CraftBlockEntity entity = world.getBlockEntity(x, y, z);
        if (entity != null && entity.inventory != null) {
            for (ItemStack item : entity.inventory.getContents()) {
                if (item != null && !item.getType().isAir()) {
                    drops.add(item);
                }
            }
        }
        Material item = CraftBlockData.itemOf(type);
        if (item != null && item.isItem()) {
            drops.add(new ItemStack(item));
        }
        return drops;
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        world.getServer().getBlockMetadata().set(this, metadataKey, newMetadataValue);
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        return world.getServer().getBlockMetadata().get(this, metadataKey);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return world.getServer().getBlockMetadata().has(this, metadataKey);
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        world.getServer().getBlockMetadata().remove(this, metadataKey, owningPlugin);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CraftBlock)) {
            return false;
        }
        CraftBlock other = (CraftBlock) o;
        return x == other.x && y == other.y && z == other.z && world.equals(other.world);
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }

    @Override
    public String toString() {
        return "CraftBlock{pos=" + x + "," + y + "," + z + ",type=" + getType() + ",world=" + world.getName() + '}';
    }
}
