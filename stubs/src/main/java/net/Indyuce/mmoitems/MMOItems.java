// Stand-in for the MMOItems plug-in (net.Indyuce.mmoitems.MMOItems): its item templates, read from
// items.yml in its data folder under keys "TYPE:ID" (item format of stubs.plugins.ItemCatalog).
package net.Indyuce.mmoitems;

import lombok.Getter;

import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.manager.TemplateManager;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.ItemCatalog;

public class MMOItems extends JavaPlugin {
    /** The enabled plug-in, or null. */
    public static MMOItems plugin;
    @Getter
    private TemplateManager templates;

    @Override
    public void onEnable() {
        templates = new TemplateManager(new ItemCatalog(this, "items.yml", "id"));
        plugin = this;
    }

    @Override
    public void onDisable() {
        plugin = null;
    }

    /** Null for an unknown template. */
    public ItemStack getItem(String type, String id) {
        return templates.items().create(type + ":" + id);
    }

    /** Null when the item is not an MMOItem. */
    public static Type getType(ItemStack item) {
        String key = key(item);
        return key == null ? null : new Type(key.substring(0, key.indexOf(':')));
    }

    /** Null when the item is not an MMOItem. */
    public static String getID(ItemStack item) {
        String key = key(item);
        return key == null ? null : key.substring(key.indexOf(':') + 1);
    }

    private static String key(ItemStack item) {
        String key = plugin == null ? null : plugin.templates.items().idOf(item);
        return key != null && key.contains(":") ? key : null;
    }
}
