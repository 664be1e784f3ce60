/*
 * Maps ItemsAdder custom items to and from their namespaced ids under the "itemsadder" namespace,
 * and lists the registry's ids once ItemsAdder has loaded its items; the lifecycle methods do
 * nothing.
 */
package com.norsavo.phoenixshop.sdk.hooks.itemsadder;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import dev.lone.itemsadder.api.CustomStack;
import dev.lone.itemsadder.api.ItemsAdder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ItemsAdderProvider extends ServerHook implements NamespacedItemHook {
    protected ItemsAdderProvider() {}
    
    @Override
    public void init() {}
    
    @Override
    public void load() {}
    
    @Override
    public void unload() {}
    
    @Override
    public void reload() {
        unload();
        load();
    }
    
    @Override
    public String getNamespace() {
        return "itemsadder";
    }
    
    @Override
    @Nullable
    public String getIdFromItem(ItemStack item) {
        // A stack that is not an ItemsAdder item yields no CustomStack, so the result is null for
        // it.
        CustomStack customStack = CustomStack.byItemStack(item);
        return customStack == null ? null : customStack.getNamespacedID();
    }
    
    @Override
    public Collection<String> getIds() {
        // Until ItemsAdder reports its items loaded, an empty list is returned and the registry is
        // not read; after that the result is a new ArrayList built from the registry's ids.
        if (!ItemsAdder.areItemsLoaded()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(CustomStack.getNamespacedIdsInRegistry());
    }
    
    @Override
    @Nullable
    public ItemStack getItemFromId(String id) {
        return ItemsAdder.getCustomItem(id);
    }
}
