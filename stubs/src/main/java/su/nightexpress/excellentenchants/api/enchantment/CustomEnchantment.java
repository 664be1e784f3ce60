// Stand-in for ExcellentEnchants' CustomEnchantment (su.nightexpress.excellentenchants.api.enchantment).
package su.nightexpress.excellentenchants.api.enchantment;

import org.bukkit.enchantments.Enchantment;

/** One of ExcellentEnchants' enchantments, by its id, and the server enchantment it is. */
public record CustomEnchantment(String id, Enchantment getBukkitEnchantment) {
}
