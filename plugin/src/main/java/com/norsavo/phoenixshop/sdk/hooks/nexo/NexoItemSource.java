/*
 * Adapts Nexo's static item and block lookups to the item source contract, building finished
 * stacks from Nexo's builders and returning null wherever Nexo has no match.
 */
package com.norsavo.phoenixshop.sdk.hooks.nexo;

import com.nexomc.nexo.api.NexoBlocks;
import com.nexomc.nexo.api.NexoItems;
import com.nexomc.nexo.items.ItemBuilder;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * {@link ItemSource} backed by Nexo core itself, delegating to the {@link NexoItems} and
 * {@link NexoBlocks} statics.
 */
final class NexoItemSource implements ItemSource {

    @Override
    @Nullable
    public ItemStack create(String id) {
        ItemBuilder builder = NexoItems.itemFromId(id);
        // With no builder for the id, null is returned instead of calling build, matching the
        // interface's "not provided" result.
        return builder == null ? null : builder.build();
    }

    @Override
    @Nullable
    public String id(ItemStack item) {
        return NexoItems.idFromItem(item);
    }

    @Override
    public Collection<String> ids() {
        // Copies the names into a new list, so callers get a collection separate from the one Nexo
        // returned.
        return new ArrayList<>(NexoItems.itemNames());
    }

    @Override
    @Nullable
    public BlockData blockData(String id) {
        // Block data is looked up only for ids Nexo reports as custom blocks, so plain items yield
        // null.
        return NexoBlocks.isCustomBlock(id) ? NexoBlocks.blockData(id) : null;
    }
}
