// Stand-in for the HeadDatabase plug-in: its heads, read from heads.yml in its data folder
// ({@code <id>: {name: ..., texture: <skin value in base 64>}}).
package me.arcaniax.hdb;

import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.ItemCatalog;

public class HeadDatabase extends JavaPlugin {
    private static ItemCatalog heads;

    /** Null until the plug-in is enabled. */
    public static ItemCatalog heads() {
        return heads;
    }

    @Override
    public void onEnable() {
        heads = new ItemCatalog(this, "heads.yml", "id");
    }

    @Override
    public void onDisable() {
        heads = null;
    }
}
