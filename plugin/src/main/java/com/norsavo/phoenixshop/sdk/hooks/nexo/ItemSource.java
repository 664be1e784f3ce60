package com.norsavo.phoenixshop.sdk.hooks.nexo;

import java.util.Collection;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves Nexo item ids against one backing source, such as Nexo core itself
 * ({@code NexoItems}) or CorruptedResourcePack's item API.
 */
interface ItemSource {

    /**
     * Builds the backing item for {@code id}, or {@code null} when the source does not
     * provide it.
     */
    @Nullable
    ItemStack create(String id);

    /**
     * Resolves {@code item} to its nexo id, or {@code null} when it is not from this
     * source.
     */
    @Nullable
    String id(ItemStack item);

    /**
     * The ids this source provides.
     */
    Collection<String> ids();

    /**
     * The blockstate backing {@code id}, or {@code null} when it is not a block.
     */
    @Nullable
    default BlockData blockData(String id) {
        // Sources that expose no block states keep this default, so callers see every id as a
        // non-block.
        return null;
    }
}
