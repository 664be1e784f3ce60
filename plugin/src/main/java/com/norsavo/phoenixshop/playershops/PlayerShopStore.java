/*
 * Stores player shops and their per-player flags in five SQL tables, each named by formatting the
 * annotation on one of the empty nested marker classes through the provider. open() creates any
 * missing tables and starts one daemon writer thread. The single-row changes are then queued on
 * that thread and run in the order they were sent, while the load methods and saveNow run on the
 * caller's thread. Shops are stored as YAML text keyed by id. close() waits briefly for the queue
 * to drain; after it, queued changes are refused and report false.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseCharset;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseTable;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerShopStore {
    /**
     * These empty classes only carry the table annotation; the constructor reads each one and lets
     * the provider turn it into the final table name.
     */
    @DatabaseTable(name = "%prefix%_player_shops")
    private static final class ShopsTable {}

    @DatabaseTable(name = "%prefix%_player_shop_muted")
    private static final class MutedTable {}

    @DatabaseTable(name = "%prefix%_player_shop_bans")
    private static final class BansTable {}

    @DatabaseTable(name = "%prefix%_player_shop_notifications")
    private static final class NotificationsTable {}

    @DatabaseTable(name = "%prefix%_player_shop_payouts")
    private static final class PayoutsTable {}

    private final PhoenixShop plugin;
    private final DatabaseProvider provider;
    private final String shops;
    private final String muted;
    private final String bans;
    private final String notifications;
    private final String payouts;
    /**
     * Null until open() and again after close(); run() checks this and refuses new writes while it
     * is null.
     */
    private ExecutorService writer;

    public PlayerShopStore(PhoenixShop plugin, DatabaseProvider provider) {
        this.plugin = plugin;
        this.provider = provider;
        shops = provider.formatTableName(ShopsTable.class.getAnnotation(DatabaseTable.class));
        muted = provider.formatTableName(MutedTable.class.getAnnotation(DatabaseTable.class));
        bans = provider.formatTableName(BansTable.class.getAnnotation(DatabaseTable.class));
        notifications = provider.formatTableName(NotificationsTable.class.getAnnotation(DatabaseTable.class));
        payouts = provider.formatTableName(PayoutsTable.class.getAnnotation(DatabaseTable.class));
    }

    /**
     * Must be called before any queued write, because run() returns false while no writer exists;
     * IF NOT EXISTS keeps existing rows when the plugin restarts.
     */
    public void open() throws SQLException {
        try (Connection connection = provider.getDataSource().getConnection()) {
            DatabaseCharset.createTable(connection, shops,
                    "CREATE TABLE IF NOT EXISTS `" + shops + "` (`Id` VARCHAR(36) NOT NULL PRIMARY KEY, `Data` MEDIUMTEXT NOT NULL)",
                    plugin.getLogger());
            DatabaseCharset.createTable(connection, muted, "CREATE TABLE IF NOT EXISTS `" + muted + "` (`Owner` VARCHAR(36) NOT NULL PRIMARY KEY)",
                    plugin.getLogger());
            DatabaseCharset.createTable(connection, bans, "CREATE TABLE IF NOT EXISTS `" + bans + "` (`Player` VARCHAR(36) NOT NULL PRIMARY KEY)",
                    plugin.getLogger());
            // The composite key lets one owner have several rows, one per disabled type, but never
            // the same type twice.
            DatabaseCharset.createTable(connection, notifications,
                    "CREATE TABLE IF NOT EXISTS `" + notifications + "` (`Owner` VARCHAR(36) NOT NULL, `Type` VARCHAR(32) NOT NULL, PRIMARY KEY (`Owner`, `Type`))",
                    plugin.getLogger());
            // Amount is kept as text: addPayout writes String.valueOf(12.5) as "12.5" and
            // loadPayouts parses it back with Double.parseDouble.
            DatabaseCharset.createTable(connection, payouts,
                    "CREATE TABLE IF NOT EXISTS `" + payouts + "` (`Id` VARCHAR(36) NOT NULL PRIMARY KEY, "
                            + "`Owner` VARCHAR(36) NOT NULL, `Currency` VARCHAR(128) NOT NULL, `Amount` VARCHAR(64) NOT NULL, `Shop` VARCHAR(36) NOT NULL)",
                    plugin.getLogger());
        }
        // With a single thread, statements run one after another in the order they were queued, so
        // a save followed by a delete of the same id reaches the database in that order; as a
        // daemon thread it does not keep the JVM alive.
        writer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "PhoenixShop-PlayerShops");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void close() {
        if (writer == null) return;
        writer.shutdown();
        try {
            // shutdown() refuses new tasks but lets queued ones finish; if they need more than ten
            // seconds, only a warning is logged and they keep running on the daemon thread.
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warn("Some player shop changes were still being saved when the plugin stopped.");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
        }
        // From now on run() completes every request at once with false.
        writer = null;
    }

    /**
     * Each loaded shop is mapped to the exact YAML text it was stored with, and the LinkedHashMap
     * keeps the order in which the rows were returned.
     */
    public Map<PlayerShop, String> loadShops() throws SQLException {
        Map<PlayerShop, String> loaded = new LinkedHashMap<>();
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT `Id`, `Data` FROM `" + shops + "`");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                PlayerShop shop = read(rows.getString(2));
                // A row that cannot be parsed is logged and skipped, so one bad row does not stop
                // the rest of the load.
                if (shop == null) {
                    plugin.getLogger().warn("Skipped player shop " + rows.getString(1) + ": its saved data could not be read.");
                    continue;
                }
                // The Id column is the key, so it replaces whatever id the YAML itself contained.
                shop.setId(rows.getString(1));
                loaded.put(shop, rows.getString(2));
            }
        }
        return loaded;
    }

    public List<String> loadMuted() throws SQLException {
        List<String> owners = new ArrayList<>();
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT `Owner` FROM `" + muted + "`");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                owners.add(rows.getString(1));
            }
        }
        return owners;
    }

    public List<String> loadBans() throws SQLException {
        List<String> players = new ArrayList<>();
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT `Player` FROM `" + bans + "`");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                players.add(rows.getString(1));
            }
        }
        return players;
    }

    /**
     * Each entry is a two-element array of {owner, type}, one for every notification type an owner
     * has disabled.
     */
    public List<String[]> loadDisabled() throws SQLException {
        List<String[]> disabled = new ArrayList<>();
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT `Owner`, `Type` FROM `" + notifications + "`");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                disabled.add(new String[]{rows.getString(1), rows.getString(2)});
            }
        }
        return disabled;
    }

    public List<OwnerPayout> loadPayouts() throws SQLException {
        List<OwnerPayout> found = new ArrayList<>();
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT `Id`, `Owner`, `Currency`, `Amount`, `Shop` FROM `" + payouts + "`");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                try {
                    found.add(new OwnerPayout(rows.getString(1), UUID.fromString(rows.getString(2)),
                            rows.getString(3), Double.parseDouble(rows.getString(4)), rows.getString(5)));
                } catch (IllegalArgumentException exception) {
                    plugin.getLogger().warn("Skipped waiting chest shop payout " + rows.getString(1) + ": its saved data could not be read.");
                }
            }
        }
        return found;
    }

    /**
     * Queued and not awaited; a failed insert is only logged by run().
     */
    public void addPayout(OwnerPayout payout) {
        run("INSERT INTO `" + payouts + "` (`Id`, `Owner`, `Currency`, `Amount`, `Shop`) VALUES (?, ?, ?, ?, ?)",
                payout.getId(), payout.getOwner().toString(), payout.getCurrency(), String.valueOf(payout.getAmount()), payout.getShop());
    }

    /**
     * The future becomes true once the delete has run, or false if it failed, the store is closed,
     * or the queue refused it.
     */
    public CompletableFuture<Boolean> removePayout(String id) {
        return run("DELETE FROM `" + payouts + "` WHERE `Id` = ?", id);
    }

    /**
     * A stored row means that type is disabled; REPLACE makes disabling twice harmless, and DELETE
     * on a missing row does nothing.
     */
    public void setDisabled(String owner, String type, boolean disabled) {
        if (disabled) {
            run("REPLACE INTO `" + notifications + "` (`Owner`, `Type`) VALUES (?, ?)", owner, type);
        } else {
            run("DELETE FROM `" + notifications + "` WHERE `Owner` = ? AND `Type` = ?", owner, type);
        }
    }

    /**
     * Runs synchronously on the caller's thread and outside the writer queue, sending every shop
     * in one batch over one connection; an empty list sends an empty batch.
     */
    public void saveNow(List<PlayerShop> all) throws SQLException {
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement("REPLACE INTO `" + shops + "` (`Id`, `Data`) VALUES (?, ?)")) {
            for (PlayerShop shop : all) {
                statement.setString(1, shop.getId());
                statement.setString(2, write(shop));
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Expects data that has already been serialized, for example by write().
     */
    public void save(String id, String data) {
        run("REPLACE INTO `" + shops + "` (`Id`, `Data`) VALUES (?, ?)", id, data);
    }

    public CompletableFuture<Boolean> delete(String id) {
        return run("DELETE FROM `" + shops + "` WHERE `Id` = ?", id);
    }

    public void setBanned(String player, boolean banned) {
        // REPLACE lets the same player be banned again without a key conflict.
        run(banned ? "REPLACE INTO `" + bans + "` (`Player`) VALUES (?)" : "DELETE FROM `" + bans + "` WHERE `Player` = ?", player);
    }

    public void setMuted(String owner, boolean muted) {
        // this.muted is needed because the boolean parameter hides the table-name field.
        run(muted ? "REPLACE INTO `" + this.muted + "` (`Owner`) VALUES (?)" : "DELETE FROM `" + this.muted + "` WHERE `Owner` = ?",
                owner);
    }

    /**
     * ConfigurationWriter copies the configuration's fields into a fresh YAML document, which is
     * then saved as a single string.
     */
    static String write(Configuration shop) {
        YamlConfiguration yaml = new YamlConfiguration();
        new ConfigurationWriter(shop).writeConfiguration(yaml);
        return yaml.saveToString();
    }

    /**
     * Any failure, whether bad YAML or a failed mapping, gives null, and loadShops skips that row.
     */
    private static PlayerShop read(String data) {
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(data);
            // A stored PEDESTAL style, in any letter case, is turned into FLOATING before the YAML
            // is mapped onto a PlayerShop.
            if ("PEDESTAL".equalsIgnoreCase(yaml.getString("display-style"))) yaml.set("display-style", PlayerShopDisplayStyle.FLOATING.name());
            return new ConfigurationReader().readConfiguration(yaml, PlayerShop.class);
        } catch (Exception exception) {
            return null;
        }
    }

    private CompletableFuture<Boolean> run(String sql, String... values) {
        // A local copy means that close() setting the field to null between the check and
        // execute() cannot cause a NullPointerException.
        ExecutorService writer = this.writer;
        if (writer == null) return CompletableFuture.completedFuture(false);
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        try {
            writer.execute(() -> {
                try (Connection connection = provider.getDataSource().getConnection();
                     PreparedStatement statement = connection.prepareStatement(sql)) {
                    // Values are bound in order to the 1-based placeholders, so values[0] fills
                    // the first "?".
                    for (int index = 0; index < values.length; index++) {
                        statement.setString(index + 1, values[index]);
                    }
                    statement.executeUpdate();
                    done.complete(true);
                } catch (SQLException | RuntimeException exception) {
                    plugin.getLogger().error("Could not save a player shop", exception);
                    done.complete(false);
                }
            });
        } catch (RejectedExecutionException exception) {
            done.complete(false);
        }
        return done;
    }
}
