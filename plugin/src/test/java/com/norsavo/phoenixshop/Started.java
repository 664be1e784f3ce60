package com.norsavo.phoenixshop;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

    public final CraftServer server;
    public final ShopPlatform platform;

    private Started(File folder, Class<? extends ShopPlatform> main, String name, String... standIns) throws Exception {
        server = new CraftServer(folder);
        for (String standIn : standIns) {
            StandIns.install(standIn, server.getPluginsFolder());
        }
        server.loadPlugins();
        File bStats = new File(server.getPluginsFolder(), "bStats");
        bStats.mkdirs();
        Files.writeString(new File(bStats, "config.yml").toPath(), "enabled: false\n", StandardCharsets.UTF_8);
        File data = new File(server.getPluginsFolder(), name);
        data.mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(),
                "dashboard:\n  api-url: http://127.0.0.1:9/v4/shop\n", StandardCharsets.UTF_8);
        platform = server.enablePlugin(main, new PluginDescriptionFile(name, "1.5.0", main.getName()));
    }

    /** The Lite edition, started at once. */
    public static Started lite(File folder, String... standIns) throws Exception {
        return new Started(folder, PhoenixShopLite.class, "PhoenixShopLite", standIns);
    }

    /** The Premium edition, whose licence cannot be checked here. */
    public static Started premium(File folder, String... standIns) throws Exception {
        return new Started(folder, PhoenixShopPremium.class, "PhoenixShop", standIns);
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

    @Override
    public void close() {
        server.shutdown();
    }
}
