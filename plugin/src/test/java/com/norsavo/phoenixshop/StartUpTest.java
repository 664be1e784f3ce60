package com.norsavo.phoenixshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsavo.phoenixshop.configurations.PlayerShopTradeClick;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHook;

import stubs.plugins.StandIns;

/** What the plug-in sets up and moves by itself when it starts. */
class StartUpTest {

    @Test
    void liteMovesOldSettingsAndDatabaseStripsPremiumOnesAndKeepsItsFiles(@TempDir File folder) throws Exception {
        File data = new File(folder, "plugins/PhoenixShopLite");
        data.mkdirs();
        write(new File(data, "config.yml"), "undo:\n  enabled: true\nplayer-shops:\n  creation-cost: 25.0\n");
        write(new File(data, "settings.yml"), "ip-limit:\n  enabled: true\n");
        write(new File(data, ".last-run-version"), "1.4.0");
        write(new File(data, "database.db"), "");
        try (Started lite = Started.lite(folder)) {
            assertEquals(25.0, lite.core().getChestShopSettings().getPlayerShopCost());
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
            assertFalse(config.contains("player-shops") || config.contains("undo"));
            assertFalse(YamlConfiguration.loadConfiguration(new File(data, "settings.yml")).contains("ip-limit"));
            assertTrue(new File(data, "backups/config.yml.backup").isFile());
            assertTrue(new File(data, "data/database.db").isFile() && !new File(data, "database.db").exists());
            assertTrue(new File(data, "translations/translations.en.yml").isFile());
            assertTrue(new File(folder, ".server-uuid").isFile());
            assertFalse(new File(data, "addons").exists());
            File[] logs = new File(data, "support-logs").listFiles();
            String log = Files.readString(logs[0].toPath(), StandardCharsets.UTF_8);
            assertTrue(log.contains("Plugin loaded successfully!") && log.contains("Updated from 1.4.0 to 1.5.0"), log);

            CraftPlayer admin = lite.server.join("Alice", true);
            lite.await(() -> admin.getMessages().contains("PhoenixShop was updated from 1.4.0 to 1.5.0."));
        }
    }

    @Test
    void aMistypedChoiceInASettingsFileKeepsItsDefaultAndTheSettingsAfterIt(@TempDir File folder) throws Exception {
        File data = new File(folder, "plugins/PhoenixShopLite");
        data.mkdirs();
        write(new File(data, "chest-shops.yml"), "trade-click: instant\nteleport-countdown: 7\n");
        try (Started lite = Started.lite(folder)) {
            assertEquals(PlayerShopTradeClick.INSTANT, lite.core().getChestShopSettings().getPlayerShopTradeClick());
            assertEquals(7, lite.core().getChestShopSettings().getPlayerShopTeleportCountdown());
        }
    }

    @Test
    void premiumFirstStartTakesOverTheLiteDataWithItsLicenceOnTop(@TempDir File folder) throws Exception {
        Started.lite(folder).close();
        CraftServer server = new CraftServer(folder);
        try {
            server.enablePlugin(PhoenixShopPremium.class, new PluginDescriptionFile("PhoenixShop", "1.5.0", PhoenixShopPremium.class.getName()));
            File data = new File(folder, "plugins/PhoenixShop");
            assertTrue(new File(data, "shops/shop.yml").isFile());
            assertTrue(Files.readAllLines(new File(data, "config.yml").toPath()).get(0).startsWith("product-license:"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    void liteFromItsOwnPluginYmlEnablesAfterVaultAndSellsForMoney(@TempDir File folder) throws Exception {
        CraftServer server = new CraftServer(folder);
        try {
            File plugins = server.getPluginsFolder();
            StandIns.install("Vault", plugins);
            // Sorts before Vault.jar: without its softdepend the edition would enable first.
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "PhoenixShopLite.jar")))) {
                jar.putNextEntry(new JarEntry("plugin.yml"));
                Files.copy(Path.of("src/lite/plugin.yml"), jar);
            }
            new File(plugins, "bStats").mkdirs();
            write(new File(plugins, "bStats/config.yml"), "enabled: false\n");
            new File(plugins, "PhoenixShopLite").mkdirs();
            write(new File(plugins, "PhoenixShopLite/config.yml"), "dashboard:\n  api-url: http://127.0.0.1:9/v4/shop\n");
            server.loadPlugins();
            PhoenixShop core = ((PhoenixShopLite) server.getPluginManager().getPlugin("PhoenixShopLite")).getPlugin();
            VaultHook money = core.getHookRegistry().getHook(VaultHook.class); // throws when Vault was not hooked
            CraftPlayer alice = server.join("Alice", true);
            server.runOnMain(() -> {
                alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 2));
                alice.performCommand("sell hand");
            });
            assertTrue(alice.getMessages().contains("Sold 2 items for $100.00."), alice.getMessages().toString());
            assertEquals(100, money.getBalance(alice), 1e-9);
        } finally {
            server.shutdown();
        }
    }

    private static void write(File file, String text) throws Exception {
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
