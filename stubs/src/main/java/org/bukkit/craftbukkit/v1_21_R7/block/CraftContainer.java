// Stand-in for the server's container states (CraftBukkit's CraftContainer): getInventory is the placed block's live inventory, getSnapshotInventory the copy.
package org.bukkit.craftbukkit.v1_21_R7.block;

import org.bukkit.block.Container;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;
import org.bukkit.inventory.Inventory;

public class CraftContainer extends CraftBlockEntityState implements Container {

    private boolean open;

    protected CraftContainer(CraftBlock block, CraftBlockData data, CraftBlockEntity live, CraftBlockEntity snapshot,
            boolean placed) {
        super(block, data, live, snapshot, placed);
    }

    @Override
    public Inventory getInventory() {
        return isPlaced() && live != null ? live.inventory : snapshot.inventory;
    }

    @Override
    public Inventory getSnapshotInventory() {
        return snapshot.inventory;
    }

    /** A placed container keeps its live inventory; only the other block entity values are written back. */
    @Override
    protected void writeBlockEntity(CraftBlockEntity target) {
        if (target != null && target != live) {
            snapshot.applyTo(target);
        } else if (target != null) {
            org.bukkit.inventory.ItemStack[] contents = target.inventory.getContents();
            snapshot.applyTo(target);
            target.inventory.setContents(contents);
        }
    }

    @Override
    public String getCustomName() {
        return snapshot.customName;
    }

    @Override
    public void setCustomName(String name) {
        snapshot.customName = name;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }
}
