// Stand-in for SCore's ExecutableBlocksManagerInterface (com.ssomar.score.api.executableblocks.config).
package com.ssomar.score.api.executableblocks.config;

import java.util.List;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

public interface ExecutableBlocksManagerInterface {
    Optional<ExecutableBlockInterface> getExecutableBlock(String id);

    Optional<ExecutableBlockInterface> getExecutableBlock(ItemStack item);

    List<String> getExecutableBlockIdsList();
}
