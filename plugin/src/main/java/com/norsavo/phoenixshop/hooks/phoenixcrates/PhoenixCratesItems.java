/*
 * Maps PhoenixCrates keys and crates to string ids in the "phoenixcrates" namespace, and back
 * again. getIdFromItem reads the item's NBT tags and prefixes the value it finds with "key:" or
 * "crate:". getItemFromId strips that same prefix and asks the PhoenixCrates API for the matching
 * key or crate type to build a stack. getIds lists the registered keys and crate types in this id
 * form. The lifecycle methods keep no state, so reload only calls unload and then load.
 */
package com.norsavo.phoenixshop.hooks.phoenixcrates;

import com.norsavo.phoenixcrates.api.PhoenixCratesAPI;
import com.norsavo.phoenixcrates.api.crate.CrateType;
import com.norsavo.phoenixcrates.api.key.Key;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class PhoenixCratesItems extends ServerHook implements NamespacedItemHook {

    private static final String KEY_TAG = "phoenixcrates:key";
    private static final String CRATE_TAG = "phoenixcrates:crate";
    private static final String KEY = "key:";
    private static final String CRATE = "crate:";

    PhoenixCratesItems() {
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
        return "phoenixcrates";
    }

    @Override
    public @Nullable String getIdFromItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return null;

        ItemBuilder builder = ItemBuilder.wrap(item);

        String key = builder.getNbtTagString(KEY_TAG);
        // The key tag is checked first, so an item carrying both tags is reported as a key. An
        // empty tag value counts as absent: a key tag of "" with a crate tag of "gold" gives
        // "crate:gold".
        if (key != null && !key.isEmpty()) return KEY + key;

        String crate = builder.getNbtTagString(CRATE_TAG);
        return crate != null && !crate.isEmpty() ? CRATE + crate : null;
    }

    @Override
    public Collection<String> getIds() {
        List<String> ids = new ArrayList<>();

        for (Key key : PhoenixCratesAPI.getKeysManager().getRegisteredKeys()) {
            // A key's id is found by building its item and reading the tags back, so it matches
            // what getIdFromItem gives for that stack. Keys whose stack has neither tag are left
            // out. Crate ids are built straight from the identifier instead.
            String id = getIdFromItem(key.createItemStack());
            if (id != null) ids.add(id);
        }
        for (CrateType crate : PhoenixCratesAPI.getCratesManager().getRegisteredTypes()) {
            ids.add(CRATE + crate.getIdentifier());
        }

        return ids;
    }

    @Override
    public @Nullable ItemStack getItemFromId(String id) {
        if (id == null) return null;

        if (id.startsWith(KEY)) {
            Key key = PhoenixCratesAPI.getKeysManager().getKeyByIdentifier(id.substring(KEY.length()));
            return key == null ? null : key.createItemStack();
        }
        if (id.startsWith(CRATE)) {
            CrateType crate = PhoenixCratesAPI.getCratesManager().getTypeByIdentifier(id.substring(CRATE.length()));
            return crate == null ? null : crate.createItemStack();
        }

        // An id with neither prefix, for example one without a "key:" or "crate:" start, yields
        // null.
        return null;
    }
}
