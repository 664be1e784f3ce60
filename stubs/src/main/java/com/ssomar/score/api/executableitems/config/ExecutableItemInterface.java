// Stand-in for SCore's ExecutableItemInterface (com.ssomar.score.api.executableitems.config).
package com.ssomar.score.api.executableitems.config;

import com.ssomar.score.sobject.SObjectInterface;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface ExecutableItemInterface extends SObjectInterface {
    /** {@code amount} items, with the given uses left (the item's own when empty), made for a player. */
    ItemStack buildItem(int amount, Optional<Integer> usage, Optional<Player> creator);
}
