package com.norsavo.phoenixshop.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.TestCore;
import com.norsavo.phoenixshop.api.events.TransactionKind;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.storage.models.Transaction;
import com.norsavo.phoenixshop.storage.models.TransactionSource;
import com.norsavo.phoenixshop.storage.models.TransactionTotal;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transaction store writes trades to SQLite and reads them back by source, player, shop and kind;
 * the Premium edition keeps them on a MariaDB server of this machine (Debian's mariadb-server, started
 * here on a free loopback port), to which {@code /pshop database import sqlite} copies the SQLite data.
 */
class TransactionStoreTest {

    @TempDir
    File folder;
    @TempDir
    static File mariaDbFolder;
    private static Process mariaDb;
    private static int port;
    private static String url;

    @BeforeAll
    static void startMariaDb() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String data = "--datadir=" + new File(mariaDbFolder, "data");
        File log = new File(mariaDbFolder, "log");
        assertEquals(0, new ProcessBuilder("mariadb-install-db", "--no-defaults", data, "--user=root",
                "--auth-root-authentication-method=normal").redirectErrorStream(true).redirectOutput(log).start().waitFor());
        mariaDb = new ProcessBuilder("mariadbd", "--no-defaults", data, "--socket=" + new File(mariaDbFolder, "socket"), "--port=" + port,
                "--bind-address=127.0.0.1", "--user=root").redirectErrorStream(true).redirectOutput(log).start();
        url = "jdbc:mysql://127.0.0.1:" + port + "/";
        for (int tries = 0; ; tries++) {
            try (Connection answered = DriverManager.getConnection(url, "root", "")) {
                return;
            } catch (SQLException notYet) {
                if (tries == 100) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopMariaDb() throws InterruptedException {
        mariaDb.destroy();
        mariaDb.waitFor();
    }

    @Test
    void tradesAreWrittenAndReadBack() throws Exception {
        try (TestCore test = new TestCore(folder)) {
            TransactionStore store = test.getCore().getTransactionStore();
            store.load();
            Player alice = test.getServer().join("Alice");

            store.record(alice, "blocks", new ShopItem(), TransactionKind.BUY, 2, 20.0, "money",
                    Arrays.asList(new ItemStack(Material.STONE, 64), new ItemStack(Material.STONE, 36)));
            waitFor(store, 1);
            store.recordPlayerShop(alice, "chest-1", TransactionKind.SELL, 5, 7.5, null,
                    Arrays.asList(new ItemStack(Material.DIAMOND, 5)));
            waitFor(store, 2);

            List<Transaction> chestShop = store.find(TransactionSource.PLAYER_SHOP, alice.getUniqueId(), null, null, null, 0, 10, 0);
            assertEquals(1, chestShop.size());
            assertEquals("DIAMOND", chestShop.get(0).getItem());
            assertEquals(5, chestShop.get(0).getItemCount());

            List<Transaction> bought = store.find(TransactionSource.SHOP, alice.getUniqueId(), "blocks", TransactionKind.BUY.name(), null, 0, 10, 0);
            assertEquals(1, bought.size());
            assertEquals("STONE", bought.get(0).getItem());
            // The moved stacks are merged and cut into full stacks again: 100 stone, 64 and 36.
            assertEquals(100, bought.get(0).getItemCount());
            assertEquals(2, bought.get(0).getStacks().size());

            assertEquals(0, store.count(TransactionSource.SHOP, alice.getUniqueId(), null, TransactionKind.SELL.name(), null, 0));
            List<TransactionTotal> totals = store.totals(TransactionSource.SHOP, alice.getUniqueId(), null, null, null, 0);
            assertEquals(1, totals.size());
            assertEquals(20.0, totals.get(0).getMoney());
            assertEquals(100, totals.get(0).getItems());
            store.unload();
        }
    }

    @Test
    void premiumOnMariaDbCreatesItsTablesAndReadsATradeBack() throws Exception {
        try (Started premium = onMariaDb("shop")) {
            try (Connection shop = DriverManager.getConnection(url + "shop", "root", "");
                 ResultSet tables = shop.getMetaData().getTables("shop", null, "ps_%", null)) {
                int count = 0;
                while (tables.next()) count++;
                assertEquals(16, count);
            }
            TransactionStore store = premium.core().getTransactionStore();
            store.record(premium.admin("Alice"), "blocks", new ShopItem(), TransactionKind.BUY, 1, 20.0, "money",
                    Arrays.asList(new ItemStack(Material.STONE, 64)));
            waitFor(store, 1);
            assertEquals("STONE", store.after(0, 10).get(0).getItem());
        }
    }

    @Test
    void theSqliteImportCopiesTheTradesIntoMariaDb() throws Exception {
        try (Started sqlite = Started.premium(folder)) {
            sqlite.await(sqlite.platform::isStarted);
            sqlite.core().getTransactionStore().record(sqlite.admin("Alice"), "blocks", new ShopItem(), TransactionKind.SELL, 2, 5.0, "money",
                    Arrays.asList(new ItemStack(Material.DIAMOND, 2)));
            waitFor(sqlite.core().getTransactionStore(), 1);
        }
        try (Started premium = onMariaDb("imported")) {
            // The path a valid licence takes (ShopPlatform.onLicenseAccepted).
            premium.core().exitLimitedMode();
            premium.server.consoleCommand("pshop database import sqlite confirm");
            TransactionStore store = premium.core().getTransactionStore();
            premium.await(() -> store.latestId() == 1);
            assertEquals("DIAMOND", store.after(0, 10).get(0).getItem());
        }
    }

    /** The Premium edition started with config.yml pointed at the MariaDB server, database {@code name}. */
    private Started onMariaDb(String name) throws Exception {
        File config = new File(folder, "plugins/PhoenixShop/config.yml");
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(config);
        settings.set("database.type", "MARIADB");
        settings.set("database.address", "127.0.0.1");
        settings.set("database.port", port);
        settings.set("database.name", name);
        settings.set("database.username", "root");
        settings.set("database.password", "");
        settings.save(config);
        Started premium = Started.premium(folder);
        premium.await(premium.platform::isStarted);
        return premium;
    }

    /** Rows are written off the calling thread; waits until {@code rows} are on the books. */
    private static void waitFor(TransactionStore store, int rows) throws InterruptedException {
        for (int tries = 0; tries < 400 && store.latestId() < rows; tries++) {
            Thread.sleep(50);
        }
        assertEquals(rows, store.latestId());
    }
}
