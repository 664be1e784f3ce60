// Stand-in for SCore's ExecutableBlockInterface (com.ssomar.score.api.executableblocks.config).
package com.ssomar.score.api.executableblocks.config;

import com.ssomar.score.sobject.SObjectInterface;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface ExecutableBlockInterface extends SObjectInterface {
    /** {@code amount} items that place this block, made for a player. */
    ItemStack buildItem(int amount, Optional<Player> creator);
}
