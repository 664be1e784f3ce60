/*
 * Maps executable block items to and from string ids in the "executableblock" namespace for
 * NamespacedItemHook. Each method asks the library's manager through the static API on every call.
 * The class keeps no state of its own, so the lifecycle methods stay empty.
 */
package com.norsavo.phoenixshop.sdk.hooks.executableblocks;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;
import com.ssomar.score.api.executableblocks.ExecutableBlocksAPI;
import com.ssomar.score.api.executableblocks.config.ExecutableBlockInterface;
import com.ssomar.score.sobject.SObjectInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import lombok.NonNull;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ExecutableBlocksProvider extends ServerHook implements NamespacedItemHook {
	protected ExecutableBlocksProvider() {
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
		return "executableblock";
	}
	
	@Override
	@Nullable
	public String getIdFromItem(ItemStack itemStack) {
		Optional<ExecutableBlockInterface> optional = ExecutableBlocksAPI.getExecutableBlocksManager().getExecutableBlock(itemStack);
		// Gives the block's id when the stack is recognized as an executable block, and null
		// otherwise rather than an empty Optional.
		return optional.map(SObjectInterface::getId).orElse(null);
	}
	
	@Override
	public Collection<String> getIds() {
		// Copied into a new ArrayList, so callers get their own list and cannot change the
		// manager's.
		return new ArrayList<>(ExecutableBlocksAPI.getExecutableBlocksManager().getExecutableBlockIdsList());
	}
	
	@Override
	@Nullable
	public ItemStack getItemFromId(@NonNull String id) {
		Optional<ExecutableBlockInterface> optional = ExecutableBlocksAPI.getExecutableBlocksManager().getExecutableBlock(id);
		if (!optional.isPresent()) {
			return null;
		}
		// Builds a stack of amount 1, passing an empty Optional as the second argument. An unknown
		// id returns null before this point.
		return optional.get().buildItem(1, Optional.empty());
	}
}
