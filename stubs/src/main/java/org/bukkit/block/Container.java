// Stand-in for the Bukkit API (org.bukkit.block.Container): a block state holding an inventory.
package org.bukkit.block;

import org.bukkit.Nameable;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;

public interface Container extends TileState, BlockInventoryHolder, Nameable {

    @Override
    Inventory getInventory();

    Inventory getSnapshotInventory();
}
