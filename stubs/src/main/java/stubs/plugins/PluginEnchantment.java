// Part of the plug-in stand-ins (no library of its own): an enchantment a custom-enchantment plug-in
// stand-in adds to the server, read from the "enchantments" section of its config.yml
// ({@code <id>: {max-level: 3, items: [DIAMOND_PICKAXE, ...]}}; no items means any item).
package stubs.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginEnchantment extends Enchantment {
    private final Set<Material> items;

    private PluginEnchantment(NamespacedKey key, int maxLevel, Set<Material> items) {
        super(key, maxLevel);
        this.items = items;
    }

    /** Reads the plug-in's enchantments and adds each to the server under {@code key(id)}. */
    public static List<PluginEnchantment> load(JavaPlugin plugin, Function<String, NamespacedKey> key) {
        List<PluginEnchantment> loaded = new ArrayList<>();
        ConfigurationSection section = StandIns.config(plugin).getConfigurationSection("enchantments");
        if (section == null) return loaded;
        for (String id : section.getKeys(false)) {
            Set<Material> items = section.getStringList(id + ".items").stream()
                    .map(name -> Material.valueOf(name.toUpperCase())).collect(Collectors.toSet());
            PluginEnchantment enchantment = new PluginEnchantment(key.apply(id), section.getInt(id + ".max-level", 1), items);
            Enchantment.register(enchantment);
            loaded.add(enchantment);
        }
        return loaded;
    }

    @Override
    public boolean canEnchantItem(ItemStack item) {
        return item != null && (items.isEmpty() || items.contains(item.getType()) || item.getType() == Material.BOOK);
    }
}
