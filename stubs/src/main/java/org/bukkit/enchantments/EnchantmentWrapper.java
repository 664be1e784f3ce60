// Stand-in for the Bukkit API (org.bukkit.enchantments.EnchantmentWrapper): the legacy wrapper type XSeries checks enchantments against.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public class EnchantmentWrapper extends Enchantment {

    public EnchantmentWrapper(String name) {
        super(NamespacedKey.minecraft(name), 1, Target.BREAKABLE);
    }

    /** The enchantment of the same key. */
    public Enchantment getEnchantment() {
        return getByKey(getKey());
    }
}
