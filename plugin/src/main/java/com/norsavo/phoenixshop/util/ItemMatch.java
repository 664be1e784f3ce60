package com.norsavo.phoenixshop.util;

import com.norsavo.phoenixshop.api.shop.MatchRule;

import java.util.ArrayList;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public final class ItemMatch {

    /** The namespace of PhoenixCrates item data; its key items carry the key id under "key". */
    private static final String CRATES = "phoenixcrates";
    private static final NamespacedKey CRATE_KEY = new NamespacedKey(CRATES, "key");

    private ItemMatch() {
    }

    /**
     * Removes from a PhoenixCrates key item the data that makes it one of a kind (its serial: every
     * value of the PhoenixCrates namespace but the key id), so copies of it are equal and stack.
     * Any other item is left as it is.
     *
     * @return the same stack
     */
    public static ItemStack withoutKeySerial(ItemStack stack) {
        ItemMeta meta = stack == null ? null : stack.getItemMeta();
        if (meta == null || !meta.getPersistentDataContainer().has(CRATE_KEY))
            return stack;
        PersistentDataContainer data = meta.getPersistentDataContainer();
        for (NamespacedKey key : new ArrayList<>(data.getKeys())) {
            if (CRATES.equals(key.getNamespace()) && !key.equals(CRATE_KEY))
                data.remove(key);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Null on either side never matches. Any rule other than the two material rules falls back to
     * the full isSimilar comparison.
     */
    public static boolean matches(ItemStack prototype, ItemStack held, MatchRule rule) {
        if (prototype == null || held == null)
            return false;
        switch (rule) {
            case MATERIAL:
                return prototype.getType() == held.getType();
            case MATERIAL_AND_NAME:
                return prototype.getType() == held.getType() && hasSameName(prototype, held);
            default:
                return prototype.isSimilar(held);
        }
    }

    /**
     * Items without a display name compare equal to each other, but not to named items.
     */
    private static boolean hasSameName(ItemStack left, ItemStack right) {
        String a = left.hasItemMeta() && left.getItemMeta().hasDisplayName() ? left.getItemMeta().getDisplayName() : null;
        String b = right.hasItemMeta() && right.getItemMeta().hasDisplayName() ? right.getItemMeta().getDisplayName() : null;
        return a == null ? b == null : a.equals(b);
    }
}
