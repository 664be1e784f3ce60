// Stand-in for SCore's ExecutableItemsManagerInterface (com.ssomar.score.api.executableitems.config).
package com.ssomar.score.api.executableitems.config;

import java.util.List;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

public interface ExecutableItemsManagerInterface {
    Optional<ExecutableItemInterface> getExecutableItem(String id);

    Optional<ExecutableItemInterface> getExecutableItem(ItemStack item);

    List<String> getExecutableItemIdsList();
}
