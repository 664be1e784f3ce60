package com.norsavo.phoenixshop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.plugin.PluginDescriptionFile;

import stubs.plugins.StandIns;

/**
 * The plug-in started as a server starts it: the edition's start class enabled with its plugin.yml
 * on the stand-in server, after the stand-in plug-ins named. The web dashboard is pointed at this
 * machine and bStats is switched off, so no test reaches an outside host.
 */
public final class Started implements AutoCloseable {

    /** A dashboard address of this machine where nothing answers. */
    private static final String NO_DASHBOARD = "http://127.0.0.1:9/v4/shop";

    public final CraftServer server;
    public final ShopPlatform platform;

    private Started(File folder, String dashboardUrl, Class<? extends ShopPlatform> main, String name, String... standIns) throws Exception {
        server = new CraftServer(folder);
        for (String standIn : standIns) {
            StandIns.install(standIn, server.getPluginsFolder());
        }
        server.loadPlugins();
        File bStats = new File(server.getPluginsFolder(), "bStats");
        bStats.mkdirs();
        Files.writeString(new File(bStats, "config.yml").toPath(), "enabled: false\n", StandardCharsets.UTF_8);
        // Into the data folder's config.yml, which keeps what a test wrote there before.
        File config = new File(new File(server.getPluginsFolder(), name), "config.yml");
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(config);
        settings.set("dashboard.api-url", dashboardUrl);
        settings.save(config);
        platform = server.enablePlugin(main, new PluginDescriptionFile(name, "1.5.0", main.getName()));
    }

    /** The Lite edition, started at once. */
    public static Started lite(File folder, String... standIns) throws Exception {
        return liteWithDashboard(folder, NO_DASHBOARD, standIns);
    }

    /** The Lite edition, its web dashboard at the given address (of this machine). */
    public static Started liteWithDashboard(File folder, String dashboardUrl, String... standIns) throws Exception {
        return new Started(folder, dashboardUrl, PhoenixShopLite.class, "PhoenixShopLite", standIns);
    }

    /** The Premium edition, whose licence cannot be checked here. */
    public static Started premium(File folder, String... standIns) throws Exception {
        return new Started(folder, NO_DASHBOARD, PhoenixShopPremium.class, "PhoenixShop", standIns);
    }

    public PhoenixShop core() {
        return platform.getPlugin();
    }

    /** An operator who joined; what the plug-in sends him is in {@code getMessages()}. */
    public CraftPlayer admin(String name) {
        CraftPlayer player = server.join(name);
        player.setOp(true);
        return player;
    }

    /** Lets ticks and time pass (up to ten seconds) until the condition holds, for work done off the main thread. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 200 && !condition.getAsBoolean(); tries++) {
            server.runTicks(1);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "not reached in time");
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
