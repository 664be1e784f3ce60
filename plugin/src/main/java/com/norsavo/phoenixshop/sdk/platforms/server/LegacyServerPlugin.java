/*
 * Adapts an existing JavaPlugin to ServerPlugin with empty lifecycle hooks and a fixed
 * configuration. Instances come only from wrap, which turns the constructor's checked exception
 * into an unchecked one. getPlatform and getCommandManager throw NotImplementedException, and
 * debug mode always reports false.
 */
package com.norsavo.phoenixshop.sdk.platforms.server;

import com.norsavo.phoenixshop.sdk.api.Platform;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;
import com.norsavo.phoenixshop.sdk.api.config.PluginConfiguration;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommandManager;
import com.norsavo.phoenixshop.sdk.api.exceptions.NotImplementedException;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * A {@link ServerPlugin} wrapper for legacy plugins.
 */
public class LegacyServerPlugin extends ServerPlugin {

    /**
     * The constructor is private, so this is the only way to create an instance; any exception
     * from ServerPlugin's constructor is rethrown wrapped in a RuntimeException.
     */
    public static LegacyServerPlugin wrap(JavaPlugin plugin) {
        try {
            return new LegacyServerPlugin(plugin);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private LegacyServerPlugin(JavaPlugin plugin) throws Exception {
        super(plugin);
    }

    @Override
    public void onInit() throws Exception {}

    @Override
    public void onLoad() throws Exception {}

    @Override
    public void onUnload() throws Exception {}

    @Override
    public void onReload() throws Exception {}

    @Override
    public boolean isDebugEnabled() {
        // TODO: Should probably return a real value
        return false;
    }

    @Override
    public Platform getPlatform() {
        // TODO: Create a "HybridPlatform" ?
        throw new NotImplementedException();
    }

    @NotNull
    @Override
    public ServerCommandManager getCommandManager() {
        // This overrides the base getter and throws, so code holding a legacy wrapper must not ask
        // it for commands, even though the base class built a command manager.
        throw new NotImplementedException();
    }

    @Override
    public PluginConfiguration getConfiguration() {
        // Each call builds a new anonymous configuration with an internal pool size of 10 and an
        // SQLite database.
        return new PluginConfiguration() {

            @Override
            public int getInternalPoolSize() {
                return 10;
            }

            @Override
            public DatabaseConfiguration getDatabase() {
                return DatabaseConfiguration.sqlite();
            }
        };
    }
}
