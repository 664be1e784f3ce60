// Stand-in for the ItemsAdder plug-in: its custom items, read from items.yml in its data folder
// (ids "namespace:id", item format of stubs.plugins.ItemCatalog).
package dev.lone.itemsadder;

import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.ItemCatalog;

public class ItemsAdderPlugin extends JavaPlugin {
    private static ItemCatalog items;

    /** Null until the plug-in is enabled. */
    public static ItemCatalog items() {
        return items;
    }

    @Override
    public void onEnable() {
        items = new ItemCatalog(this, "items.yml", "id");
    }

    @Override
    public void onDisable() {
        items = null;
    }
}
