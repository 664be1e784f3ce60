// Stand-in for EcoEnchants' enchantment utilities (com.willfp.ecoenchants.enchant.UtilKt).
package com.willfp.ecoenchants.enchant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.enchantments.Enchantment;

public final class UtilKt {
    private static final Map<Enchantment, EcoEnchant> OWNED = new ConcurrentHashMap<>();

    private UtilKt() {
    }

    /** The EcoEnchant for one of EcoEnchants' enchantments; any other is wrapped as it is. */
    public static EcoEnchantLike wrap(Enchantment enchantment) {
        EcoEnchant owned = OWNED.get(enchantment);
        return owned != null ? owned : () -> enchantment;
    }

    /** Called by the plug-in for each enchantment it adds. */
    public static void own(EcoEnchant enchant) {
        OWNED.put(enchant.getEnchantment(), enchant);
    }
}
