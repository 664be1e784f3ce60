// Stand-in for MythicMobs' BukkitItemStack (io.lumine.mythic.bukkit.adapters.BukkitItemStack).
package io.lumine.mythic.bukkit.adapters;

import io.lumine.mythic.api.adapters.AbstractItemStack;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;

public class BukkitItemStack implements AbstractItemStack {
    @Getter
    private final ItemStack itemStack;

    public BukkitItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    @Override
    public int getAmount() {
        return itemStack.getAmount();
    }

    @Override
    public BukkitItemStack amount(int amount) {
        itemStack.setAmount(amount);
        return this;
    }

    @Override
    public BukkitItemStack copy() {
        return new BukkitItemStack(itemStack.clone());
    }
}
