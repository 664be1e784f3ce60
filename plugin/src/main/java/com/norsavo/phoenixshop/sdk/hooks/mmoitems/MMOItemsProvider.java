/*
 * Maps MMOItems items to ids of the form type:id under the "mmoitem" namespace. It builds an id
 * from an item's type and id, lists one id per template, and splits an id back into type and id to
 * fetch the item.
 */
package com.norsavo.phoenixshop.sdk.hooks.mmoitems;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.Indyuce.mmoitems.MMOItems;
import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.api.item.template.MMOItemTemplate;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class MMOItemsProvider extends ServerHook implements NamespacedItemHook {
    protected MMOItemsProvider() {}
    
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
        return "mmoitem";
    }
    
    @Override
    @Nullable
    public String getIdFromItem(ItemStack itemStack) {
        Type customItem = MMOItems.getType(itemStack);
        String id = MMOItems.getID(itemStack);
        // The item counts as an MMOItems item only when a type is found and the id is non-empty;
        // otherwise the result is null.
        if (customItem != null && id != null && !id.isEmpty()) {
            return customItem.getId() + ":" + id;
        }
        return null;
    }
    
    @Override
    public Collection<String> getIds() {
        List<String> ids = new ArrayList<>();
        // Uses the same type:id format that getIdFromItem produces, so each listed id can be
        // passed back to getItemFromId.
        for (MMOItemTemplate template : MMOItems.plugin.getTemplates().collectTemplates()) {
            ids.add(template.getType().getId() + ":" + template.getId());
        }
        return ids;
    }
    
    @Override
    @Nullable
    public ItemStack getItemFromId(String id) {
        // Exactly one colon is accepted. "SWORD:CUTLASS" splits into SWORD and CUTLASS, while
        // "SWORD" and "A:B:C" both return null.
        String[] split = id.split(":");
        if (split.length != 2) {
            return null;
        }
        return MMOItems.plugin.getItem(split[0], split[1]);
    }
}
