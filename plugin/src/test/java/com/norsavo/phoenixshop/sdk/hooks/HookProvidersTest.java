package com.norsavo.phoenixshop.sdk.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHook;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHook;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.LegacyServerPlugin;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.AbstractHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerHookRegistry;

import java.io.File;

import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.plugins.StandIns;

/** The hook providers find the outside plug-ins the stand-in server has loaded, and use them. */
class HookProvidersTest {

    @TempDir
    File folder;
    private CraftServer server;

    public static class Shop extends JavaPlugin {
    }

    /** The server with these stand-in plug-ins, and a plug-in whose hooks are registered and loaded as at its start. */
    private ServerHookRegistry start(AbstractHookProvider provider, String... plugins) throws Exception {
        server = new CraftServer(folder);
        for (String plugin : plugins)
            StandIns.install(plugin, server.getPluginsFolder());
        server.loadPlugins();
        JavaPlugin shop = server.enablePlugin(Shop.class, new PluginDescriptionFile("PhoenixShop", "1.0", Shop.class.getName()));
        ServerHookRegistry hooks = LegacyServerPlugin.wrap(shop).getHookRegistry();
        hooks.registerProvider(provider);
        server.runOnMain(() -> {
            hooks.registerHooks();
            hooks.loadHooks();
        });
        return hooks;
    }

    @AfterEach
    void stop() {
        if (server != null)
            server.shutdown();
    }

    @Test
    void vaultMovesMoneyBothWays() throws Exception {
        ServerHookRegistry hooks = start(new VaultHookProvider(), "Vault");
        assertTrue(hooks.isHookEnabled(VaultHookProvider.class));
        VaultHook vault = hooks.getHook(VaultHook.class);
        Player player = server.join("Steve");

        vault.addMoney(player, 100);
        vault.remMoney(player, 30);

        assertEquals(70, vault.getBalance(player));
        assertTrue(vault.hasMoney(player, 70));
        assertFalse(vault.hasMoney(player, 70.5));
    }

    @Test
    void vaultIsUnavailableWithoutThePlugin() throws Exception {
        ServerHookRegistry hooks = start(new VaultHookProvider());
        assertFalse(hooks.getProvider(VaultHookProvider.class).isAvailable());
        assertFalse(hooks.isHookEnabled(VaultHookProvider.class));
        assertThrows(IllegalStateException.class, () -> hooks.getHook(VaultHook.class));
    }

    @Test
    void placeholderResolvesThroughThePluginsExpansion() throws Exception {
        ServerHookRegistry hooks = start(new PlaceholderHookProvider(
                (player, params) -> params.equals("name") ? player.getName() : null), "PlaceholderAPI");
        Player player = server.join("Alex");

        String text = hooks.getHook(PlaceholderHook.class).setPlaceholders("Hi %phoenixshop_name%, %phoenixshop_rank%", player);

        // The requester knows no "rank", so that placeholder stays as written.
        assertEquals("Hi Alex, %phoenixshop_rank%", text);
    }
}
