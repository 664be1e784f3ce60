package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerHookRegistry;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Identity test for shop items: similar stacks always match, and custom items also match
 * by their plugin key.
 *
 * <p>One process-wide {@link ServerHookRegistry}, set through {@link #use}, feeds every
 * instance created by {@link #of} and {@link #keyOf}.
 */
public final class ItemMatch {

    /**
     * Shared by every instance; until use is called, of and keyOf build ItemKeys with a null
     * registry.
     */
    private static ServerHookRegistry registry;

    private final ItemStack unit;
    private final ItemKeys keys;
    private final ItemKey key;

    private ItemMatch(ItemStack unit, ItemKeys keys) {
        this.unit = unit;
        this.keys = keys;
        // Air and null units get no key, so such a match is never custom.
        ItemKey found = unit == null || unit.getType() == Material.AIR ? null : keys.of(unit);
        // Only custom keys are kept; a vanilla key would make a match by material alone.
        this.key = found != null && found.isCustom() ? found : null;
    }

    /** Wire the server registry - subsequent {@link #of} calls resolve with it. */
    public static void use(ServerHookRegistry hooks) {
        registry = hooks;
    }

    /** A match resolving custom keys through the registered hooks. */
    public static ItemMatch of(ItemStack unit) {
        return new ItemMatch(unit, new ItemKeys(registry));
    }

    /**
     * The item's custom key, or null for vanilla items, air and null.
     */
    public static ItemKey keyOf(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return null;
        ItemKey found = new ItemKeys(registry).of(item);
        return found != null && found.isCustom() ? found : null;
    }

    /**
     * A match that resolves keys with vanilla lookups only.
     */
    public static ItemMatch exact(ItemStack unit) {
        // Vanilla lookups give no custom key, so exact matches rely on similar stacks alone.
        return new ItemMatch(unit, ItemKeys.vanilla());
    }

    /** Whether the item carries a custom (non-vanilla) identity. */
    public boolean isCustom() {
        return key != null;
    }

    /** Whether the content item satisfies this match. */
    public boolean test(ItemStack content) {
        // A null unit matches nothing, so a match built from null never passes.
        if (content == null || content.getType() == Material.AIR || unit == null)
            return false;
        // Similar stacks always match; otherwise only an equal custom key does.
        if (content.isSimilar(unit))
            return true;
        // The content is resolved with the same ItemKeys as the unit, so both keys come from the
        // same lookup.
        return key != null && key.equals(keys.of(content));
    }
}
