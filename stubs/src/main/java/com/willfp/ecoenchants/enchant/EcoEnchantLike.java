// Stand-in for EcoEnchants' EcoEnchantLike (com.willfp.ecoenchants.enchant.EcoEnchantLike): any
// enchantment, seen the way EcoEnchants sees them.
package com.willfp.ecoenchants.enchant;

import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public interface EcoEnchantLike {
    Enchantment getEnchantment();

    /** Whether it can go on the item beside the enchantments already there. */
    default boolean canEnchantItem(ItemStack item, List<Enchantment> existing) {
        return getEnchantment().canEnchantItem(item) && existing.stream().noneMatch(getEnchantment()::conflictsWith);
    }
}
