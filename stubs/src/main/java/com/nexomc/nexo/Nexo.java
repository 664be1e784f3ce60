// Stand-in for the Nexo plug-in: its custom items, read from items.yml in its data folder (item
// format of stubs.plugins.ItemCatalog; an entry with "block: <material>" is also a custom block).
package com.nexomc.nexo;

import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.ItemCatalog;

public class Nexo extends JavaPlugin {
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
