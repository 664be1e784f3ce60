/*
 * Hook provider for another Bukkit plugin, looked up by the provider's name. It counts as
 * available once that plugin is installed and as enabled once the plugin manager reports it
 * enabled.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.hooks;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class PluginHookProvider extends AbstractHookProvider {

    private JavaPlugin plugin;

    public PluginHookProvider(String pluginName) {
        super(pluginName);
    }

    public JavaPlugin getPlugin() {
        if(plugin == null) {
            // The plugin is cached only once it has been found; while it is absent, the lookup is
            // repeated on every call.
            plugin = (JavaPlugin) Bukkit.getPluginManager().getPlugin(name);
        }

        return plugin;
    }

    @Override
    public boolean isAvailable() {
        return getPlugin() != null;
    }

    @Override
    public boolean isEnabled() {
        return getPlugin() != null && Bukkit.getPluginManager().isPluginEnabled(name);
    }
}
