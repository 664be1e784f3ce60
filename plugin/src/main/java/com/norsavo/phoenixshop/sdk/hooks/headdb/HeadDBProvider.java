/*
 * Turns ids in the "headdb" namespace into player-head items from HeadDB. It looks a head up by
 * numeric id or by exact name and builds the item from that head's texture. getIdFromItem returns
 * null for every item, and the lifecycle methods do nothing.
 */
package com.norsavo.phoenixshop.sdk.hooks.headdb;

import com.norsavo.phoenixshop.sdk.compat.Heads;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.util.Optional;

import lombok.NonNull;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

import tsp.headdb.core.api.HeadAPI;
import tsp.headdb.implementation.head.Head;

public class HeadDBProvider extends ServerHook implements NamespacedItemHook {
    protected HeadDBProvider() {}
    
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
        return "headdb";
    }
    
    @Override
    @Nullable
    public String getIdFromItem(ItemStack itemStack) {
        return null;
    }
    
    @Override
    @Nullable
    public ItemStack getItemFromId(@NonNull String id) {
        // Returns null when no head matches, and also when the matched head's texture is null or
        // empty.
        Optional<Head> optionalHead = lookup(id);
        if (!optionalHead.isPresent()) {
            return null;
        }
        Head head = optionalHead.get();
        String texture = head.getTexture();
        return texture != null && !texture.isEmpty() ? Heads.ofTexture(texture) : null;
    }
    
    private Optional<Head> lookup(String id) {
        // Trimmed numeric text such as " 42 " goes to the id lookup as 42. Any other text, such as
        // "Steve", fails to parse and falls back to an exact-name lookup on the untrimmed string.
        try {
            return HeadAPI.getHeadById(Integer.parseInt(id.trim()));
        } catch (NumberFormatException ignored) {
            return HeadAPI.getHeadByExactName(id);
        }
    }
}
