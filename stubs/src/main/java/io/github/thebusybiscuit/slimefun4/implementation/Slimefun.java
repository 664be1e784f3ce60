// Stand-in for the Slimefun plug-in (io.github.thebusybiscuit.slimefun4.implementation.Slimefun): its
// items, read from items.yml in its data folder (ids are matched exactly; item format of
// stubs.plugins.ItemCatalog).
package io.github.thebusybiscuit.slimefun4.implementation;

import io.github.thebusybiscuit.slimefun4.core.SlimefunRegistry;

import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.ItemCatalog;

public class Slimefun extends JavaPlugin {
    private static SlimefunRegistry registry;

    @Override
    public void onEnable() {
        registry = new SlimefunRegistry(new ItemCatalog(this, "items.yml", "id"));
    }

    @Override
    public void onDisable() {
        registry = null;
    }

    public static SlimefunRegistry getRegistry() {
        if (registry == null) throw new IllegalStateException("Slimefun is not enabled");
        return registry;
    }

    /** Whether the registry is there to ask. */
    public static boolean isEnabledInstance() {
        return registry != null;
    }
}
