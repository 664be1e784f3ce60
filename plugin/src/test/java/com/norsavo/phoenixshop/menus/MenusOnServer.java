package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.ShopPlatform;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.UiComponents;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.sdk.api.locales.Locale;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHookProvider;

import java.io.File;
import java.util.function.Predicate;

import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginDescriptionFile;

import stubs.plugins.StandIns;

/**
 * The shop core on the stand-in server with Vault, built as the platform builds it but without its
 * start: what the shop menus run on in tests.
 */
final class MenusOnServer implements AutoCloseable {

    /** The platform without its start: the tests wire the parts they use. */
    public static class Host extends ShopPlatform {
        private final SettingsConfiguration settings = new SettingsConfiguration(Edition.LITE);

        @Override
        protected Edition getEdition() {
            return Edition.LITE;
        }

        @Override
        public SettingsConfiguration getConfiguration() {
            return settings;
        }

        @Override
        public void onEnable() {
        }

        @Override
        public void onDisable() {
        }
    }

    final CraftServer server;
    final PhoenixShop core;

    MenusOnServer(File folder) throws Exception {
        server = new CraftServer(folder);
        StandIns.install("Vault", server.getPluginsFolder());
        server.loadPlugins();
        Host host = server.enablePlugin(Host.class, new PluginDescriptionFile("PhoenixShop", "1.0", Host.class.getName()));
        core = new PhoenixShop(host, Edition.LITE);
        Utilities.enable(core);
        UiComponents.enable(core);
        core.getTranslationsProvider().initialize(Locale.ENGLISH);
        Translations.register(core);
        core.getHookRegistry().registerProvider(new VaultHookProvider());
        server.runOnMain(() -> {
            core.getHookRegistry().registerHooks();
            core.getHookRegistry().loadHooks();
        });
        core.getCurrencies().load();
    }

    /** The menu the player has open, once it shows what the test waits for. */
    Inventory shown(Player player, Predicate<Inventory> ready) throws InterruptedException {
        for (int wait = 0; wait < 100; wait++) {
            Inventory top = server.callOnMain(() -> player.getOpenInventory().getTopInventory());
            if (top.getHolder() instanceof ContainerView && ready.test(top)) {
                return top;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The menu did not show");
    }

    @Override
    public void close() {
        Translations.clear();
        Utilities.disable();
        server.shutdown();
    }
}
