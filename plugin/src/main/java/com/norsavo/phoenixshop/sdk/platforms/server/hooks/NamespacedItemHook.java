package com.norsavo.phoenixshop.sdk.platforms.server.hooks;

import java.util.Collection;
import java.util.Collections;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Maps namespace-less ids to items and back for one namespace.
 */
public interface NamespacedItemHook {

    /**
     * Gets the namespace that this hook is for.
     * @return The namespace
     */
    String getNamespace();

    /**
     * Gets an item from an ID without the namespace.
     * @param id The ID
     * @return The item
     */
    @Nullable ItemStack getItemFromId(String id);

    /**
     * Gets an ID from an item, without the namespace.
     * @param itemStack The item
     * @return The ID
     */
    @Nullable
    String getIdFromItem(ItemStack itemStack);

    /**
     * Gets IDs supported by this hook
     * @return IDs
     */
    default Collection<String> getIds() {
        // Empty by default, so a hook need not list its ids.
        return Collections.emptyList();
    }
}
