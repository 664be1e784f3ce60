package com.norsavo.phoenixshop;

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

import stubs.plugins.StandIns;

/**
 * The shop's core ({@link TestCore}) with its English translations and Vault hooked: what the
 * chest-shop and sign rules run on in tests.
 */
public final class ShopsOnServer implements AutoCloseable {

    private final TestCore base;
    public final CraftServer server;
    public final PhoenixShop core;

    public ShopsOnServer(File folder) throws Exception {
        base = new TestCore(folder);
        server = base.getServer();
        core = base.getCore();
        StandIns.install("Vault", server.getPluginsFolder());
        server.loadPlugins();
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

    /** A shop on a chest at x, 64, 0 with its sign beside it, trading the item. */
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
        base.close();
    }
}
