package com.norsavo.phoenixshop.sdk.platforms.server.hooks;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Hook that provides the ability to check if an enchantment belongs to a plugin
 * and get enchantments from IDs without namespacing. It also allows for requiring certain
 * items for enchantments.
 */
public interface EnchantmentHook{

    /**
     * Gets the namespace that this hook is for
     * @return The namespace
     */
    String getNamespace();

    /**
     * Get the enchantment with the ID provided, dependent on the managed namespace.
     * @param id The id of the enchantment (will never include the namespace)
     * @return The enchantment
     */
    @Nullable
    Enchantment getEnchantment(String id);

    /**
     * Checks if the enchantment belongs to this hook
     * @param enchantment The enchantment to check
     * @return True if the enchantment belongs to this hook
     */
    boolean owns(Enchantment enchantment);

    /**
     * Determines if an item can be enchanted with an enchantment.
     * @param enchantment The enchantment to check
     * @param itemStack The item to check
     * @return True if the item can be enchanted with the enchantment
     */
    boolean canEnchantItem(Enchantment enchantment, ItemStack itemStack);

}
