// Stand-in for the Bukkit API (org.bukkit.block.Chest).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends Container, Lidded {

    Inventory getBlockInventory();
}
