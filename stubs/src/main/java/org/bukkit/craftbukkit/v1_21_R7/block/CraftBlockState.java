// Stand-in for the server's block states (CraftBukkit's CraftBlockState): a snapshot of a block's type and data that update() writes back.
package org.bukkit.craftbukkit.v1_21_R7.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class CraftBlockState implements BlockState {

    private final CraftBlock block;
    private final boolean placed;
    private CraftBlockData data;
    private final Map<String, List<MetadataValue>> detachedMetadata = new HashMap<>();

    protected CraftBlockState(CraftBlock block, CraftBlockData data, boolean placed) {
        this.block = block;
        this.data = data.clone();
        this.placed = placed;
    }

    /** The state kind that fits the block: chest, barrel, shulker box, sign, banner, spawner, container, or a plain one. */
    public static CraftBlockState of(CraftBlock block, CraftBlockData data, CraftBlockEntity entity, boolean placed) {
        Material type = data.getMaterial();
        String name = type.name();
        if (entity == null) {
            return new CraftBlockState(block, data, placed);
        }
        CraftBlockEntity snapshot = entity.copy();
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST) {
            return new CraftChest(block, data, entity, snapshot, placed);
        }
        if (type == Material.BARREL) {
            return new CraftBarrel(block, data, entity, snapshot, placed);
        }
        if (name.endsWith("SHULKER_BOX")) {
            return new CraftShulkerBox(block, data, entity, snapshot, placed);
        }
        if (snapshot.inventory != null) {
            return new CraftContainer(block, data, entity, snapshot, placed);
        }
        if (name.endsWith("_SIGN")) {
            return new CraftSign(block, data, entity, snapshot, placed);
        }
        if (name.endsWith("_BANNER")) {
            return new CraftBanner(block, data, entity, snapshot, placed);
        }
        if (type == Material.SPAWNER) {
            return new CraftCreatureSpawner(block, data, entity, snapshot, placed);
        }
        return new CraftBlockEntityState(block, data, entity, snapshot, placed);
    }

    /** A state not tied to a placed block (as held in a block-state item meta). */
    public static CraftBlockState detached(Material material) {
        CraftBlockData data = CraftBlockData.newData(material, null);
        CraftBlockEntity entity = CraftBlockEntity.create(null, material);
        return of(null, data, entity, false);
    }

    @Override
    public Block getBlock() {
        if (block == null) {
            throw new IllegalStateException("The blockState must be placed to call this method");
        }
        return block;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public void setType(Material type) {
        if (type != getType()) {
            this.data = CraftBlockData.newData(type, null);
        }
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        this.data = (CraftBlockData) data.clone();
    }

    @Override
    public World getWorld() {
        return getBlock().getWorld();
    }

    @Override
    public int getX() {
        return getBlock().getX();
    }

    @Override
    public int getY() {
        return getBlock().getY();
    }

    @Override
    public int getZ() {
        return getBlock().getZ();
    }

    @Override
    public Location getLocation() {
        return getBlock().getLocation();
    }

    @Override
    public boolean isPlaced() {
        return placed;
    }

    @Override
    public boolean update() {
        return update(false);
    }

    @Override
    public boolean update(boolean force) {
        return update(force, true);
    }

    /** Writes the snapshot back; false if the block's type changed since and force is not set. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!placed || block == null) {
            return true;
        }
        if (block.getType() != getType() && !force) {
            return false;
        }
        CraftWorld world = block.getCraftWorld();
        world.setData(block.getX(), block.getY(), block.getZ(), data);
        writeBlockEntity(world.getBlockEntity(block.getX(), block.getY(), block.getZ()));
        return true;
    }

    /** Tile states write their block entity copy into the placed block entity. */
    protected void writeBlockEntity(CraftBlockEntity target) {
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        if (block != null) {
            block.setMetadata(metadataKey, newMetadataValue);
        } else {
            detachedMetadata.computeIfAbsent(metadataKey, key -> new ArrayList<>()).add(newMetadataValue);
        }
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        return block != null ? block.getMetadata(metadataKey) : new ArrayList<>(detachedMetadata.getOrDefault(metadataKey, List.of()));
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return !getMetadata(metadataKey).isEmpty();
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        if (block != null) {
            block.removeMetadata(metadataKey, owningPlugin);
        } else {
            detachedMetadata.getOrDefault(metadataKey, new ArrayList<>()).removeIf(value -> value.getOwningPlugin() == owningPlugin);
        }
    }
}
