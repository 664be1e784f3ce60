// Stand-in for the ExcellentEnchants plug-in: adds the enchantments of its config.yml (format of
// stubs.plugins.PluginEnchantment) to the server under its own namespace.
package su.nightexpress.excellentenchants;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.PluginEnchantment;
import su.nightexpress.excellentenchants.api.enchantment.CustomEnchantment;
import su.nightexpress.excellentenchants.enchantment.EnchantRegistry;

public class ExcellentEnchantsPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        for (PluginEnchantment enchantment : PluginEnchantment.load(this, id -> new NamespacedKey(this, id)))
            EnchantRegistry.add(new CustomEnchantment(enchantment.getKey().getKey(), enchantment));
    }

    @Override
    public void onDisable() {
        EnchantRegistry.clear();
    }
}
