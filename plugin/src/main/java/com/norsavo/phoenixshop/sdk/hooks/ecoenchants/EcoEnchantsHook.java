/*
 * Exposes EcoEnchants enchantments under the ecoenchants namespace. It looks them up in the
 * server's enchantment registry and accepts only those that EcoEnchants wraps as its own type,
 * holding no state.
 */
package com.norsavo.phoenixshop.sdk.hooks.ecoenchants;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.EnchantmentHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;
import com.willfp.ecoenchants.enchant.EcoEnchant;
import com.willfp.ecoenchants.enchant.UtilKt;

import java.util.Collections;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class EcoEnchantsHook extends ServerHook implements EnchantmentHook {
    protected EcoEnchantsHook() {}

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
        return "ecoenchants";
    }

    @Override
    @Nullable
    public Enchantment getEnchantment(String id) {
        // The id is looked up under the minecraft namespace after lowercasing with the root
        // locale, so "Telekinesis" becomes minecraft:telekinesis whatever the server locale; a
        // vanilla enchantment found this way is still rejected by owns.
        Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft(id.toLowerCase(Locale.ROOT)));
        return enchantment != null && owns(enchantment) ? enchantment : null;
    }

    @Override
    public boolean owns(Enchantment enchantment) {
        return UtilKt.wrap(enchantment) instanceof EcoEnchant;
    }

    @Override
    public boolean canEnchantItem(Enchantment enchantment, ItemStack item) {
        return UtilKt.wrap(enchantment).canEnchantItem(item, Collections.emptyList());
    }
}
