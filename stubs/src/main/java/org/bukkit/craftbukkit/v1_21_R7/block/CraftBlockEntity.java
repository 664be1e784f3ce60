// Stand-in for the server's block entities: what a chest, barrel, shulker box, hopper, sign, banner or spawner holds besides its block data.
package org.bukkit.craftbukkit.v1_21_R7.block;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.banner.Pattern;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_21_R7.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.InventoryType;

public class CraftBlockEntity {

    private final Material material;
    final CraftInventory inventory;
    String[] frontLines;
    String[] backLines;
    boolean waxed;
    List<Pattern> patterns;
    EntityType spawnedType;
    String customName;
    CraftPersistentDataContainer persistentData = new CraftPersistentDataContainer();

    private CraftBlockEntity(Material material, CraftInventory inventory) {
        this.material = material;
        this.inventory = inventory;
    }

    /** The block entity a block of the material has, or null if it has none; its inventory's holder is the block's state. */
    public static CraftBlockEntity create(Block block, Material material) {
        String name = material.name();
        InventoryType type = null;
        if (material == Material.CHEST || material == Material.TRAPPED_CHEST) {
            type = InventoryType.CHEST;
        } else if (material == Material.BARREL) {
            type = InventoryType.BARREL;
        } else if (name.endsWith("SHULKER_BOX")) {
            type = InventoryType.SHULKER_BOX;
        } else if (material == Material.HOPPER) {
            type = InventoryType.HOPPER;
        } else if (material == Material.DISPENSER) {
            type = InventoryType.DISPENSER;
        } else if (material == Material.DROPPER) {
            type = InventoryType.DROPPER;
        }
        if (type != null) {
            InventoryType inventoryType = type;
            return new CraftBlockEntity(material, block == null ? new CraftInventory(null, inventoryType, inventoryType.getDefaultSize(),
                    inventoryType.getDefaultTitle()) : new CraftInventory(() -> (org.bukkit.inventory.InventoryHolder) block.getState(),
                            block::getLocation, inventoryType, inventoryType.getDefaultSize(), inventoryType.getDefaultTitle()));
        }
        if (name.endsWith("_SIGN")) {
            CraftBlockEntity sign = new CraftBlockEntity(material, null);
            sign.frontLines = new String[] {"", "", "", ""};
            sign.backLines = new String[] {"", "", "", ""};
            return sign;
        }
        if (name.endsWith("_BANNER")) {
            CraftBlockEntity banner = new CraftBlockEntity(material, null);
            banner.patterns = new ArrayList<>();
            return banner;
        }
        if (material == Material.SPAWNER) {
            CraftBlockEntity spawner = new CraftBlockEntity(material, null);
            spawner.spawnedType = EntityType.PIG;
            return spawner;
        }
        if (name.endsWith("_HEAD") || name.endsWith("_SKULL") || material == Material.ENDER_CHEST || name.endsWith("_BED")
                || material == Material.BEACON || material == Material.LECTERN || material == Material.JUKEBOX) {
            return new CraftBlockEntity(material, null);
        }
        return null;
    }

    /** A detached copy (its inventory a snapshot with no holder), for block states and item metas. */
    public CraftBlockEntity copy() {
        CraftInventory snapshot = null;
        if (inventory != null) {
            snapshot = new CraftInventory(null, inventory.getType(), inventory.getSize(), inventory.getTitle());
            snapshot.setContents(inventory.getContents());
        }
        CraftBlockEntity copy = new CraftBlockEntity(material, snapshot);
        copy.frontLines = frontLines == null ? null : Arrays.copyOf(frontLines, frontLines.length);
        copy.backLines = backLines == null ? null : Arrays.copyOf(backLines, backLines.length);
        copy.waxed = waxed;
        copy.patterns = patterns == null ? null : new ArrayList<>(patterns);
        copy.spawnedType = spawnedType;
        copy.customName = customName;
        copy.persistentData = persistentData.copy();
        return copy;
    }

    /** Writes this (a state's copy) back into a placed block entity. */
    void applyTo(CraftBlockEntity target) {
        if (inventory != null && target.inventory != null && inventory != target.inventory) {
            target.inventory.setContents(inventory.getContents());
        }
        target.frontLines = frontLines == null ? null : Arrays.copyOf(frontLines, frontLines.length);
        target.backLines = backLines == null ? null : Arrays.copyOf(backLines, backLines.length);
        target.waxed = waxed;
        target.patterns = patterns == null ? null : new ArrayList<>(patterns);
        target.spawnedType = spawnedType;
        target.customName = customName;
        target.persistentData = persistentData.copy();
    }

    public Material getMaterial() {
        return material;
    }

    public CraftInventory getInventory() {
        return inventory;
    }
}
