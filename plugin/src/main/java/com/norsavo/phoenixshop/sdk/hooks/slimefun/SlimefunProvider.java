/*
 * Exposes Slimefun items under the "slimefun" namespace, converting item stacks to Slimefun ids
 * and ids back to stacks. The lifecycle methods do nothing because every lookup asks Slimefun
 * directly when it is called.
 */
package com.norsavo.phoenixshop.sdk.hooks.slimefun;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import lombok.NonNull;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class SlimefunProvider extends ServerHook implements NamespacedItemHook {
    protected SlimefunProvider() {

    }

    public void init() {

    }

    public void load() {

    }

    public void unload() {

    }

    public void reload() {
        unload();
        load();
    }

    @Override
    public String getNamespace() {
        return "slimefun";
    }

    @Override
    public @Nullable String getIdFromItem(ItemStack itemStack) {
        var item = SlimefunItem.getByItem(itemStack);
        // Gives null for a stack that is not a Slimefun item.
        return item == null ? null : item.getId();
    }

    @Override
    public Collection<String> getIds() {
        // Returns a copy of the registry's id keys, so callers cannot change the registry through
        // the returned collection.
        return new ArrayList<>(Slimefun.getRegistry().getSlimefunItemIds().keySet());
    }

    @Override
    public @Nullable ItemStack getItemFromId(@NonNull String id) {
        var item = SlimefunItem.getById(id);
        // Retries in upper case with the ENGLISH locale, so "copper_wire" can match "COPPER_WIRE"
        // whatever the server's default locale is.
        if (item == null)
            item = SlimefunItem.getById(id.toUpperCase(Locale.ENGLISH));

        return item == null ? null : item.getItem();
    }
}
