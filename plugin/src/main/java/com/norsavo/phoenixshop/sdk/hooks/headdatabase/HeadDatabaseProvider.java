package com.norsavo.phoenixshop.sdk.hooks.headdatabase;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import lombok.NonNull;

import me.arcaniax.hdb.api.HeadDatabaseAPI;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Maps HeadDatabase heads to and from their ids under the "hdb" namespace; it keeps no state.
 */
public class HeadDatabaseProvider extends ServerHook implements NamespacedItemHook {
    protected HeadDatabaseProvider() {}
    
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
        return "hdb";
    }
    
    @Override
    @Nullable
    public String getIdFromItem(ItemStack itemStack) {
        // Null when the item is not a head from the database.
        return new HeadDatabaseAPI().getItemID(itemStack);
    }
    
    @Override
    @Nullable
    public ItemStack getItemFromId(@NonNull String id) {
        return new HeadDatabaseAPI().getItemHead(id);
    }
}
