// Stand-in for the EcoEnchants plug-in: adds the enchantments of its config.yml (format of
// stubs.plugins.PluginEnchantment) to the server under the minecraft namespace.
package com.willfp.ecoenchants;

import com.willfp.ecoenchants.enchant.EcoEnchant;
import com.willfp.ecoenchants.enchant.UtilKt;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.PluginEnchantment;

public class EcoEnchantsPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        for (PluginEnchantment enchantment : PluginEnchantment.load(this, NamespacedKey::minecraft))
            UtilKt.own(new EcoEnchant(enchantment));
    }
}
