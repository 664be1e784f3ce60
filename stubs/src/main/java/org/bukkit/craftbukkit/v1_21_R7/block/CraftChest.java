// Stand-in for the server's chest states (CraftBukkit's CraftChest).
package org.bukkit.craftbukkit.v1_21_R7.block;

import org.bukkit.block.Chest;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;
import org.bukkit.inventory.Inventory;

public class CraftChest extends CraftContainer implements Chest {

    CraftChest(CraftBlock block, CraftBlockData data, CraftBlockEntity live, CraftBlockEntity snapshot, boolean placed) {
        super(block, data, live, snapshot, placed);
    }

    @Override
    public Inventory getBlockInventory() {
        return getInventory();
    }
}
