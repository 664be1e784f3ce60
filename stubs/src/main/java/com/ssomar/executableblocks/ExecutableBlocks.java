// Stand-in for the ExecutableBlocks plug-in: its blocks, as the items that place them, read from
// blocks.yml in its data folder (item format of stubs.plugins.ItemCatalog).
package com.ssomar.executableblocks;

import com.ssomar.score.api.executableblocks.config.ExecutableBlockInterface;
import com.ssomar.score.api.executableblocks.config.ExecutableBlocksManagerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.ItemCatalog;

public class ExecutableBlocks extends JavaPlugin {
    private static ExecutableBlocksManagerInterface manager;

    /** Null until the plug-in is enabled. */
    public static ExecutableBlocksManagerInterface manager() {
        return manager;
    }

    @Override
    public void onEnable() {
        ItemCatalog blocks = new ItemCatalog(this, "blocks.yml", "id");
        manager = new ExecutableBlocksManagerInterface() {
            @Override
            public Optional<ExecutableBlockInterface> getExecutableBlock(String id) {
                return blocks.ids().contains(id) ? Optional.of(block(blocks, id)) : Optional.empty();
            }

            @Override
            public Optional<ExecutableBlockInterface> getExecutableBlock(ItemStack item) {
                return Optional.ofNullable(blocks.idOf(item)).map(id -> block(blocks, id));
            }

            @Override
            public List<String> getExecutableBlockIdsList() {
                return new ArrayList<>(blocks.ids());
            }
        };
    }

    @Override
    public void onDisable() {
        manager = null;
    }

    private static ExecutableBlockInterface block(ItemCatalog blocks, String id) {
        return new ExecutableBlockInterface() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public ItemStack buildItem(int amount, Optional<Player> creator) {
                ItemStack item = blocks.create(id);
                item.setAmount(amount);
                return item;
            }
        };
    }
}
