package com.norsavo.phoenixshop;

import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopMode;
import com.norsavo.phoenixshop.sdk.api.locales.Locale;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHookProvider;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;

import stubs.plugins.StandIns;

/**
 * The shop core on the stand-in server with Vault, built as the platform builds it but without its
 * start (no storage, no outside services): what the chest-shop and sign rules run on in tests.
 */
public final class ShopsOnServer implements AutoCloseable {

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

    public final CraftServer server;
    public final PhoenixShop core;

    public ShopsOnServer(File folder) throws Exception {
        server = new CraftServer(folder);
        StandIns.install("Vault", server.getPluginsFolder());
        server.loadPlugins();
        Host host = server.enablePlugin(Host.class, new PluginDescriptionFile("PhoenixShop", "1.0", Host.class.getName()));
        core = new PhoenixShop(host, Edition.LITE);
        core.getTranslationsProvider().initialize(Locale.ENGLISH);
        Translations.register(core);
        core.getHookRegistry().registerProvider(new VaultHookProvider());
        server.runOnMain(() -> {
            core.getHookRegistry().registerHooks();
            core.getHookRegistry().loadHooks();
        });
    }

    /** A block of the given type at x, 64, z of the first world. */
    public Block place(Material type, int x, int z) {
        Block block = server.getWorlds().get(0).getBlockAt(x, 64, z);
        server.runOnMain(() -> block.setType(type));
        return block;
    }

    /** A shop on a chest at x, 64, 0 with its sign beside it, selling or buying the item per trade. */
    public PlayerShop shop(String owner, PlayerShopMode mode, ItemStack item, int x) {
        PlayerShop shop = new PlayerShop();
        shop.setOwner(server.getOfflinePlayer(owner).getUniqueId().toString());
        shop.setOwnerName(owner);
        shop.setMode(mode);
        shop.setItem(item);
        shop.setContainer(LocationUtil.serialize(place(Material.CHEST, x, 0).getLocation()));
        shop.setSign(LocationUtil.serialize(place(Material.OAK_WALL_SIGN, x, 1).getLocation()));
        server.runOnMain(() -> core.getPlayerShopsManager().create(shop));
        return shop;
    }

    @Override
    public void close() {
        Translations.clear();
        server.shutdown();
    }
}
