// Stand-in for MythicMobs' ItemComponentBukkitItemStack (io.lumine.mythic.bukkit.adapters.item).
package io.lumine.mythic.bukkit.adapters.item;

import io.lumine.mythic.bukkit.adapters.BukkitItemStack;

import org.bukkit.inventory.ItemStack;

/** A Bukkit stack read through its item components. */
public class ItemComponentBukkitItemStack extends BukkitItemStack {
    public ItemComponentBukkitItemStack(ItemStack itemStack) {
        super(itemStack);
    }

    @Override
    public ItemComponentBukkitItemStack copy() {
        return new ItemComponentBukkitItemStack(getItemStack().clone());
    }
}
