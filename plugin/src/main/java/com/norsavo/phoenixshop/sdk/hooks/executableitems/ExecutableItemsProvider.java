/*
 * Resolves executable items to and from string ids in the "executableitem" namespace. Like the
 * block hook, it holds no state and queries the static manager on each call. It adds a
 * player-aware overload of getItemFromId next to the interface one. The two overloads differ only
 * in the third argument passed to buildItem.
 */
package com.norsavo.phoenixshop.sdk.hooks.executableitems;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;
import com.ssomar.score.api.executableitems.ExecutableItemsAPI;
import com.ssomar.score.api.executableitems.config.ExecutableItemInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import lombok.NonNull;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ExecutableItemsProvider extends ServerHook implements NamespacedItemHook {
	protected ExecutableItemsProvider() {
	}
	
	@Override
	public void init() {
	}
	
	@Override
	public void load() {
	}
	
	@Override
	public void unload() {
	}
	
	@Override
	public void reload() {
		unload();
		load();
	}
	
	@Override
	public String getNamespace() {
		return "executableitem";
	}
	
	@Override
	@Nullable
	public String getIdFromItem(ItemStack itemStack) {
		// A stack that is not recognized gives null, so callers must null-check the result.
		Optional<ExecutableItemInterface> optional = ExecutableItemsAPI.getExecutableItemsManager().getExecutableItem(itemStack);
		if (!optional.isPresent()) {
			return null;
		}
		
		ExecutableItemInterface item = optional.get();
		return item.getId();
	}
	
	/**
	 * Not an override, so it can be reached only through this concrete type. The player goes in as
	 * the third buildItem argument, while the single-argument form below passes Optional.empty()
	 * there.
	 */
	@Nullable
	public ItemStack getItemFromId(@NonNull Player player, @NonNull String id) {
		Optional<ExecutableItemInterface> optional = ExecutableItemsAPI.getExecutableItemsManager().getExecutableItem(id);
		if (!optional.isPresent()) {
			return null;
		}
		
		ExecutableItemInterface item = optional.get();
		return item.buildItem(1, Optional.empty(), Optional.of(player));
	}
	
	@Override
	public Collection<String> getIds() {
		// A fresh copy of the manager's id list, so changes by the caller do not reach the
		// manager.
		return new ArrayList<>(ExecutableItemsAPI.getExecutableItemsManager().getExecutableItemIdsList());
	}
	
	@Override
	@Nullable
	public ItemStack getItemFromId(@NonNull String id) {
		Optional<ExecutableItemInterface> optional = ExecutableItemsAPI.getExecutableItemsManager().getExecutableItem(id);
		if (!optional.isPresent()) {
			return null;
		}
		
		ExecutableItemInterface item = optional.get();
		// Builds an item of amount 1 with no player attached.
		return item.buildItem(1, Optional.empty(), Optional.empty());
	}
}
