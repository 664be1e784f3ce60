// Stand-in for Nexo's block API (com.nexomc.nexo.api.NexoBlocks).
package com.nexomc.nexo.api;

import com.nexomc.nexo.Nexo;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public final class NexoBlocks {
    private NexoBlocks() {
    }

    /** Items whose entry names a block are custom blocks. */
    public static boolean isCustomBlock(String id) {
        return Nexo.items() != null && Nexo.items().entry(id) != null && Nexo.items().entry(id).isString("block");
    }

    /** The block state that stands for the custom block, or null for an item that is no block. */
    public static BlockData blockData(String id) {
        if (!isCustomBlock(id)) return null;
        return Bukkit.createBlockData(Material.valueOf(Nexo.items().entry(id).getString("block").toUpperCase()));
    }
}
