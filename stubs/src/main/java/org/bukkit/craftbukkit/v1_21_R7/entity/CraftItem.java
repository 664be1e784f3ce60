// Stand-in for the server's dropped items (CraftBukkit's CraftItem).
package org.bukkit.craftbukkit.v1_21_R7.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class CraftItem extends CraftEntity implements Item {

    private ItemStack stack;
    private int pickupDelay = 10;

    public CraftItem(CraftWorld world, Location location, ItemStack stack) {
        super(world, location, EntityType.ITEM, null);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public int getPickupDelay() {
        return pickupDelay;
    }

    @Override
    public void setPickupDelay(int delay) {
        this.pickupDelay = delay;
    }
}
