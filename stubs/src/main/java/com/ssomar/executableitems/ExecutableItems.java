// Stand-in for the ExecutableItems plug-in: its items, read from items.yml in its data folder (item
// format of stubs.plugins.ItemCatalog).
package com.ssomar.executableitems;

import com.ssomar.score.api.executableitems.config.ExecutableItemInterface;
import com.ssomar.score.api.executableitems.config.ExecutableItemsManagerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.ItemCatalog;

public class ExecutableItems extends JavaPlugin {
    private static ExecutableItemsManagerInterface manager;

    /** Null until the plug-in is enabled. */
    public static ExecutableItemsManagerInterface manager() {
        return manager;
    }

    @Override
    public void onEnable() {
        ItemCatalog items = new ItemCatalog(this, "items.yml", "id");
        manager = new ExecutableItemsManagerInterface() {
            @Override
            public Optional<ExecutableItemInterface> getExecutableItem(String id) {
                return items.ids().contains(id) ? Optional.of(item(items, id)) : Optional.empty();
            }

            @Override
            public Optional<ExecutableItemInterface> getExecutableItem(ItemStack item) {
                return Optional.ofNullable(items.idOf(item)).map(id -> item(items, id));
            }

            @Override
            public List<String> getExecutableItemIdsList() {
                return new ArrayList<>(items.ids());
            }
        };
    }

    @Override
    public void onDisable() {
        manager = null;
    }

    private static ExecutableItemInterface item(ItemCatalog items, String id) {
        return new ExecutableItemInterface() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public ItemStack buildItem(int amount, Optional<Integer> usage, Optional<Player> creator) {
                ItemStack item = items.create(id);
                item.setAmount(amount);
                return item;
            }
        };
    }
}
