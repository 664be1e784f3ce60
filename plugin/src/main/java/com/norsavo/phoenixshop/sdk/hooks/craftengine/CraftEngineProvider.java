/*
 * Maps CraftEngine custom items to and from string ids under the craftengine namespace. It queries
 * CraftEngineItems on every call, so it keeps no state of its own and its lifecycle methods do
 * nothing.
 */
package com.norsavo.phoenixshop.sdk.hooks.craftengine;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class CraftEngineProvider extends ServerHook implements NamespacedItemHook {
    protected CraftEngineProvider() {}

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
        return "craftengine";
    }

    @Override
    @Nullable
    public String getIdFromItem(ItemStack itemStack) {
        // Items that CraftEngine does not recognize give a null key, and so a null id.
        Key key = CraftEngineItems.getCustomItemId(itemStack);
        return key == null ? null : key.toString();
    }

    @Override
    public Collection<String> getIds() {
        // Each call builds a new list holding the string form of every loaded item key.
        List<String> ids = new ArrayList<>();
        for (Key key : CraftEngineItems.loadedItems().keySet()) {
            ids.add(key.toString());
        }
        return ids;
    }

    @Override
    @Nullable
    public ItemStack getItemFromId(String id) {
        BukkitItemDefinition item = CraftEngineItems.byId(id);
        // An unknown id gives null; otherwise a fresh Bukkit stack is built from the definition on
        // each call.
        return item == null ? null : item.buildBukkitItem();
    }
}
