/*
 * Resolves enchantment names, trying the built-in lookup before a hook registry that is only
 * present once hooksLoaded has been called.
 */
package com.norsavo.phoenixshop.util;

import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerHookRegistry;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class Enchants {

    /**
     * Stays null until hooksLoaded; until then resolve returns only built-in enchantments and
     * canEnchant uses the enchantment's own check.
     */
    private static ServerHookRegistry hooks;

    private Enchants() {
    }

    public static void hooksLoaded(ServerHookRegistry registry) {
        hooks = registry;
    }

    public static boolean isReady() {
        return hooks != null;
    }

    @Nullable
    public static Enchantment resolve(String name) {
        if (name == null || name.trim().isEmpty())
            return null;
        String trimmed = name.trim();
        // Names with a non-minecraft namespace skip the built-in lookup and go straight to the
        // hooks; bare and minecraft: names reach the hooks only when the built-in lookup finds
        // nothing.
        if (!isForeign(trimmed)) {
            Enchantment vanilla = com.norsavo.phoenixshop.sdk.compat.Enchants.match(trimmed).orElse(null);
            if (vanilla != null)
                return vanilla;
        }
        return hooks == null ? null : hooks.resolveEnchantment(trimmed);
    }

    public static boolean canEnchant(Enchantment enchantment, ItemStack item) {
        return hooks == null ? enchantment.canEnchantItem(item) : hooks.canEnchantItem(enchantment, item);
    }

    private static boolean isForeign(String name) {
        int sep = name.indexOf(':');
        return sep >= 0 && !name.substring(0, sep).toLowerCase(Locale.ROOT).equals(NamespacedKey.MINECRAFT);
    }
}
