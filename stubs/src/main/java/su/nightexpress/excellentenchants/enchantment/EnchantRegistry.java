// Stand-in for ExcellentEnchants' EnchantRegistry (su.nightexpress.excellentenchants.enchantment).
package su.nightexpress.excellentenchants.enchantment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.enchantments.Enchantment;

import su.nightexpress.excellentenchants.api.enchantment.CustomEnchantment;

public final class EnchantRegistry {
    private static final Map<String, CustomEnchantment> BY_ID = new ConcurrentHashMap<>();

    private EnchantRegistry() {
    }

    /** Null when no enchantment of ExcellentEnchants has this id. */
    public static CustomEnchantment getById(String id) {
        return BY_ID.get(id);
    }

    public static boolean isRegistered(Enchantment enchantment) {
        return BY_ID.values().stream().anyMatch(custom -> custom.getBukkitEnchantment().equals(enchantment));
    }

    public static void add(CustomEnchantment enchantment) {
        BY_ID.put(enchantment.id(), enchantment);
    }

    public static void clear() {
        BY_ID.clear();
    }
}
