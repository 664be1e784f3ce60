// Stand-in for the Bukkit API (org.bukkit.inventory.meta.Repairable): an item with a repair cost.
package org.bukkit.inventory.meta;

public interface Repairable extends ItemMeta {

    boolean hasRepairCost();

    int getRepairCost();

    void setRepairCost(int cost);
}
