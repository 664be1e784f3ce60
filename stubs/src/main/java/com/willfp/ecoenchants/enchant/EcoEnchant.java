// Stand-in for EcoEnchants' EcoEnchant (com.willfp.ecoenchants.enchant.EcoEnchant): an enchantment
// EcoEnchants added.
package com.willfp.ecoenchants.enchant;

import org.bukkit.enchantments.Enchantment;

public record EcoEnchant(Enchantment getEnchantment) implements EcoEnchantLike {
}
