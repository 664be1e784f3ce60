package com.norsavo.phoenixshop;

import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;

import java.io.File;

import lombok.Getter;

import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The stand-in server with the shop's core built on it, its settings at their defaults, and
 * nothing loaded; each test loads the parts it needs.
 */
@Getter
public class TestCore implements AutoCloseable {

    private final CraftServer server;
    private final PhoenixShop core;

    /** The platform of the Lite edition, whose start the test does itself. */
    public static class Platform extends ShopPlatform {
        private final SettingsConfiguration settings = new SettingsConfiguration(Edition.LITE);

        @Override
        protected Edition getEdition() {
            return Edition.LITE;
        }

        @Override
        public void onEnable() {
        }

        @Override
        public SettingsConfiguration getConfiguration() {
            return settings;
        }
    }

    public TestCore(File folder) throws Exception {
        server = new CraftServer(folder);
        Platform platform = server.enablePlugin(Platform.class, new PluginDescriptionFile("PhoenixShop", "1.0", Platform.class.getName()));
        core = new PhoenixShop(platform, Edition.LITE);
        Utilities.enable(core);
    }

    @Override
    public void close() {
        Utilities.disable();
        server.shutdown();
    }
}
