package com.norsavo.phoenixshop.util;

import com.norsavo.phoenixshop.api.shop.MatchRule;

import org.bukkit.inventory.ItemStack;

public final class ItemMatch {

    private ItemMatch() {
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
