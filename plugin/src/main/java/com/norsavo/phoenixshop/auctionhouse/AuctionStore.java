/*
 * Keeps the auction house's listings, collection entries, sales, bans, notices, watches and
 * restock counters in seven SQL tables, whose names are worked out once from the DatabaseTable
 * annotations on the empty nested marker classes. open() must run first, because it creates the
 * tables and the single writer thread; before that and after close(), commit fails and the sales
 * reads return empty lists. The load methods run on the caller's thread, each with its own
 * connection. Changes are built as Write objects by the factory methods and reach the database
 * only when passed to commit, commitNow or commitQuietly, all of which end in apply(). The writer
 * and closing fields are shared between close() and the queued tasks.
 */
package com.norsavo.phoenixshop.auctionhouse;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.model.Claim;
import com.norsavo.phoenixshop.auctionhouse.model.Listing;
import com.norsavo.phoenixshop.auctionhouse.model.RestockState;
import com.norsavo.phoenixshop.auctionhouse.model.Sale;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseCharset;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the auction house in the database.
 *
 * Queued saves and reads are handed to a single background thread that runs them one after the other, and every change saved
 * together in one request is written as one transaction, so a fault can never leave a partial change behind.
 *
 * A failed write is tried again, waiting longer between tries, until it goes through, the attempts run out or the auction house
 * stops. Stopping the auction house waits a while for the remaining writes to be saved.
 */
public class AuctionStore {

    /**
     * The marker classes exist only to carry a table name pattern; table() hands their annotation
     * to the provider's formatTableName to get the final name.
     */
    @DatabaseTable(name = "%prefix%_auction_listings")
    private static final class ListingsTable {

    }

    @DatabaseTable(name = "%prefix%_auction_claims")
    private static final class ClaimsTable {

    }

    @DatabaseTable(name = "%prefix%_auction_sales")
    private static final class SalesTable {

    }

    @DatabaseTable(name = "%prefix%_auction_bans")
    private static final class BansTable {

    }

    @DatabaseTable(name = "%prefix%_auction_notices")
    private static final class NoticesTable {

    }

    @DatabaseTable(name = "%prefix%_auction_watches")
    private static final class WatchesTable {

    }

    @DatabaseTable(name = "%prefix%_auction_restock")
    private static final class RestockTable {

    }

    private final PhoenixShop plugin;
    private final DatabaseProvider provider;
    /**
     * The resolved table names are fixed at construction and pasted inside backticks into every
     * SQL string below.
     */
    private final String listings;
    private final String claims;
    private final String sales;
    private final String bans;
    private final String notices;
    private final String watches;
    private final String restock;

    /**
     * Counts every try of one commit, the first one included, so a change is tried at most 60
     * times before its result fails.
     */
    private static final int MAX_ATTEMPTS = 60;
    /**
     * The wait after a failed try is this value shifted left by the attempt number and capped at
     * MAX_BACKOFF_MILLIS: 500 ms after try 1, 1000 after try 2, 16000 after try 6, and 30000 from
     * try 7 on, so 59 waits add up to about 27 minutes.
     */
    private static final long BACKOFF_MILLIS = 250L;
    private static final long MAX_BACKOFF_MILLIS = 30_000L;
    /**
     * Upper bound on how long close() blocks for queued tasks to finish.
     */
    private static final long CLOSE_WAIT_SECONDS = 30L;

    /**
     * Null before open() and after close(); every method copies it to a local once, so a close()
     * on another thread cannot turn it null halfway through a call.
     */
    private volatile ExecutorService writer;
    /**
     * Set by close() and read by a retrying commit after each failure, so a change that keeps
     * failing stops being tried once the auction house is stopping.
     */
    private volatile boolean closing;

    public AuctionStore(PhoenixShop plugin, DatabaseProvider provider) {
        this.plugin = plugin;
        this.provider = provider;
        this.listings = table(ListingsTable.class);
        this.claims = table(ClaimsTable.class);
        this.sales = table(SalesTable.class);
        this.bans = table(BansTable.class);
        this.notices = table(NoticesTable.class);
        this.watches = table(WatchesTable.class);
        this.restock = table(RestockTable.class);
    }

    private String table(Class<?> type) {
        // getAnnotation is never null here because each marker class passed in is annotated.
        return this.provider.formatTableName(type.getAnnotation(DatabaseTable.class));
    }

    /**
     * Creates the tables when they are not there yet and starts the background writer.
     */
    public void open() throws SQLException {
        // One connection creates every table and is closed before the writer starts; if any table
        // fails, the exception leaves writer null, so later commits fail with "the auction house
        // is stopped".
        try (Connection connection = this.provider.getDataSource().getConnection()) {
            DatabaseCharset.createTable(
                    connection,
                    this.listings,
                    "CREATE TABLE IF NOT EXISTS `" + this.listings + "` "
                            + "(`Id` VARCHAR(36) NOT NULL PRIMARY KEY, "
                            + "`Data` MEDIUMTEXT NOT NULL)",
                    this.plugin.getLogger()
            );
            DatabaseCharset.createTable(
                    connection,
                    this.claims,
                    "CREATE TABLE IF NOT EXISTS `" + this.claims + "` "
                            + "(`Id` VARCHAR(36) NOT NULL PRIMARY KEY, "
                            + "`Owner` VARCHAR(36) NOT NULL, "
                            + "`Data` MEDIUMTEXT NOT NULL)",
                    this.plugin.getLogger()
            );
            DatabaseCharset.createTable(
                    connection,
                    this.sales,
                    "CREATE TABLE IF NOT EXISTS `" + this.sales + "` "
                            + "(`Id` VARCHAR(36) NOT NULL PRIMARY KEY, "
                            + "`Seller` VARCHAR(36) NOT NULL, "
                            + "`Buyer` VARCHAR(36) NOT NULL, "
                            + "`Time` BIGINT NOT NULL, "
                            + "`Data` MEDIUMTEXT NOT NULL)",
                    this.plugin.getLogger()
            );
            DatabaseCharset.createTable(
                    connection,
                    this.bans,
                    "CREATE TABLE IF NOT EXISTS `" + this.bans + "` "
                            + "(`Player` VARCHAR(36) NOT NULL PRIMARY KEY)",
                    this.plugin.getLogger()
            );
            DatabaseCharset.createTable(
                    connection,
                    this.notices,
                    "CREATE TABLE IF NOT EXISTS `" + this.notices + "` "
                            + "(`Id` VARCHAR(36) NOT NULL PRIMARY KEY, "
                            + "`Owner` VARCHAR(36) NOT NULL, "
                            + "`Time` BIGINT NOT NULL, "
                            + "`Text` TEXT NOT NULL)",
                    this.plugin.getLogger()
            );
            // The two-column key allows one row per player and listing, which is what lets
            // addWatch's REPLACE be repeated without making duplicates.
            DatabaseCharset.createTable(
                    connection,
                    this.watches,
                    "CREATE TABLE IF NOT EXISTS `" + this.watches + "` "
                            + "(`Player` VARCHAR(36) NOT NULL, "
                            + "`Listing` VARCHAR(36) NOT NULL, "
                            + "PRIMARY KEY (`Player`, `Listing`))",
                    this.plugin.getLogger()
            );
            DatabaseCharset.createTable(
                    connection,
                    this.restock,
                    "CREATE TABLE IF NOT EXISTS `" + this.restock + "` "
                            + "(`Entry` VARCHAR(191) NOT NULL PRIMARY KEY, "
                            + "`Price` DOUBLE NOT NULL, "
                            + "`Base` DOUBLE NOT NULL, "
                            + "`Round` BIGINT NOT NULL, "
                            + "`Stocked` INT NOT NULL, "
                            + "`Sold` INT NOT NULL)",
                    this.plugin.getLogger()
            );
        }
        // One thread runs queued tasks in the order they were handed in, so a read queued after a
        // commit sees that commit. The thread is a daemon so it does not keep the JVM running on
        // its own.
        this.writer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "PhoenixShop-AuctionHouse");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Waits a while for the remaining writes and stops the background writer.
     */
    public void close() {
        // Calling close() before open() or a second time does nothing.
        if (this.writer == null) {
            return;
        }
        // Set before shutdown, so a commit that fails again from now on gives up at once instead
        // of waiting out its backoff.
        this.closing = true;
        // shutdown() still runs the tasks already queued but rejects new ones; from here a commit
        // fails with the rejection and the sales reads complete with an empty list. It does not
        // interrupt a task that is sleeping in pause().
        this.writer.shutdown();
        try {
            // On timeout the leftover tasks may still run on the daemon thread after close()
            // returns, although writer is cleared below.
            if (!this.writer.awaitTermination(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS)) {
                this.plugin.getLogger().warn(
                        "Some auction house changes were still being saved when the auction house stopped."
                );
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for the caller; writer is still cleared below.
            Thread.currentThread().interrupt();
        }
        this.writer = null;
    }

    /**
     * Loads every listing saved in the database.
     */
    public List<Listing> loadListings() throws SQLException {
        // Listing.read runs per row, and any exception it throws only skips and logs that row; a
        // failing query or connection is thrown to the caller.
        List<Listing> found = new ArrayList<>();
        try (
                Connection connection = this.provider.getDataSource().getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT `Id`, `Data` FROM `" + this.listings + "`"
                );
                ResultSet rows = statement.executeQuery()
        ) {
            while (rows.next()) {
                try {
                    found.add(Listing.read(rows.getString(1), rows.getString(2)));
                } catch (Exception exception) {
                    this.plugin.getLogger().warn(
                            "Skipped auction listing " + rows.getString(1) + ": " + exception.getMessage()
                    );
                }
            }
        }
        return found;
    }

    /**
     * The Owner column must parse as a UUID; a row whose owner or data cannot be read is skipped
     * and logged like a bad listing.
     */
    public List<Claim> loadClaims() throws SQLException {
        List<Claim> found = new ArrayList<>();
        try (
                Connection connection = this.provider.getDataSource().getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT `Id`, `Owner`, `Data` FROM `" + this.claims + "`"
                );
                ResultSet rows = statement.executeQuery()
        ) {
            while (rows.next()) {
                try {
                    found.add(Claim.read(
                            rows.getString(1),
                            UUID.fromString(rows.getString(2)),
                            rows.getString(3)
                    ));
                } catch (Exception exception) {
                    this.plugin.getLogger().warn(
                            "Skipped auction collection entry " + rows.getString(1) + ": " + exception.getMessage()
                    );
                }
            }
        }
        return found;
    }

    /**
     * Only a Player value that is not a UUID is skipped; any SQLException ends the load.
     */
    public List<UUID> loadBans() throws SQLException {
        List<UUID> found = new ArrayList<>();
        try (
                Connection connection = this.provider.getDataSource().getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT `Player` FROM `" + this.bans + "`"
                );
                ResultSet rows = statement.executeQuery()
        ) {
            while (rows.next()) {
                try {
                    found.add(UUID.fromString(rows.getString(1)));
                } catch (IllegalArgumentException exception) {
                    this.plugin.getLogger().warn(
                            "Skipped auction ban " + rows.getString(1) + ": not a player id."
                    );
                }
            }
        }
        return found;
    }

    /**
     * Adds to the caller's map without clearing it; rows come oldest first by Time, so each
     * owner's list ends up in the order its notices were written.
     */
    public void loadNotices(Map<UUID, List<String>> into) throws SQLException {
        try (
                Connection connection = this.provider.getDataSource().getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT `Owner`, `Text` FROM `" + this.notices + "` ORDER BY `Time`"
                );
                ResultSet rows = statement.executeQuery()
        ) {
            while (rows.next()) {
                try {
                    UUID owner = UUID.fromString(rows.getString(1));
                    into.computeIfAbsent(owner, key -> new ArrayList<>()).add(rows.getString(2));
                } catch (IllegalArgumentException exception) {
                    this.plugin.getLogger().warn(
                            "Skipped an auction notice for " + rows.getString(1) + ": not a player id."
                    );
                }
            }
        }
    }

    /**
     * New per-player sets come from ConcurrentHashMap.newKeySet, so the sets can be changed from
     * several threads; sets already in the map are added to.
     */
    public void loadWatches(Map<UUID, Set<String>> into) throws SQLException {
        try (
                Connection connection = this.provider.getDataSource().getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT `Player`, `Listing` FROM `" + this.watches + "`"
                );
                ResultSet rows = statement.executeQuery()
        ) {
            while (rows.next()) {
                try {
                    UUID player = UUID.fromString(rows.getString(1));
                    into.computeIfAbsent(player, key -> ConcurrentHashMap.newKeySet())
                            .add(rows.getString(2));
                } catch (IllegalArgumentException exception) {
                    this.plugin.getLogger().warn(
                            "Skipped an auction watch of " + rows.getString(1) + ": not a player id."
                    );
                }
            }
        }
    }

    /**
     * Unlike the other loaders there is no per-row skip: an SQLException stops the load and leaves
     * earlier rows already put into the map, and a key already present is overwritten.
     */
    public void loadRestock(Map<String, RestockState> into) throws SQLException {
        try (
                Connection connection = this.provider.getDataSource().getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT `Entry`, `Price`, `Base`, `Round`, `Stocked`, `Sold` FROM `" + this.restock + "`"
                );
                ResultSet rows = statement.executeQuery()
        ) {
            while (rows.next()) {
                into.put(rows.getString(1), new RestockState(
                        rows.getDouble(2),
                        rows.getDouble(3),
                        rows.getLong(4),
                        rows.getInt(5),
                        rows.getInt(6)
                ));
            }
        }
    }

    /**
     * Reads recent sales, newest first.
     */
    public CompletableFuture<List<Sale>> recentSales(long since, int limit) {
        // Runs on the writer thread, behind every change queued before it.
        CompletableFuture<List<Sale>> result = new CompletableFuture<>();
        ExecutorService current = this.writer;
        // Before open() or after close() the result is an empty list, not a failure.
        if (current == null) {
            result.complete(new ArrayList<>());
            return result;
        }
        try {
            current.execute(() -> {
                List<Sale> found = new ArrayList<>();
                try (
                        Connection connection = this.provider.getDataSource().getConnection();
                        PreparedStatement statement = connection.prepareStatement(
                                "SELECT `Id`, `Seller`, `Buyer`, `Time`, `Data` FROM `" + this.sales + "` "
                                        + "WHERE `Time` >= ? ORDER BY `Time` DESC LIMIT " + Math.max(1, limit)
                        )
                ) {
                    statement.setLong(1, since);
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            try {
                                found.add(Sale.read(
                                        rows.getString(1),
                                        UUID.fromString(rows.getString(2)),
                                        UUID.fromString(rows.getString(3)),
                                        rows.getLong(4),
                                        rows.getString(5)
                                ));
                            } catch (Exception exception) {
                                this.plugin.getLogger().warn(
                                        "Skipped auction sale " + rows.getString(1) + ": " + exception.getMessage()
                                );
                            }
                        }
                    }
                    // The future completes on the writer thread, so a non-async stage chained onto
                    // it runs there too and holds up the writes queued behind it.
                    result.complete(found);
                } catch (SQLException exception) {
                    result.completeExceptionally(exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            // A shutdown between reading writer and queueing the task lands here and also yields
            // an empty list.
            result.complete(new ArrayList<>());
        }
        return result;
    }

    /**
     * Reads the sales a player took part in, newest first.
     */
    public CompletableFuture<List<Sale>> sales(UUID player, int limit) {
        // Works like recentSales, but filters on the player instead of on time.
        CompletableFuture<List<Sale>> result = new CompletableFuture<>();
        ExecutorService current = this.writer;
        if (current == null) {
            result.complete(new ArrayList<>());
            return result;
        }
        try {
            current.execute(() -> {
                List<Sale> found = new ArrayList<>();
                try (
                        Connection connection = this.provider.getDataSource().getConnection();
                        PreparedStatement statement = connection.prepareStatement(
                                "SELECT `Id`, `Seller`, `Buyer`, `Time`, `Data` FROM `" + this.sales + "` "
                                        + "WHERE `Seller` = ? OR `Buyer` = ? ORDER BY `Time` DESC LIMIT " + Math.max(1, limit)
                        )
                ) {
                    // The same id is bound to both placeholders, so a sale where the player is
                    // both seller and buyer still comes back once, as one row.
                    statement.setString(1, player.toString());
                    statement.setString(2, player.toString());
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            try {
                                found.add(Sale.read(
                                        rows.getString(1),
                                        UUID.fromString(rows.getString(2)),
                                        UUID.fromString(rows.getString(3)),
                                        rows.getLong(4),
                                        rows.getString(5)
                                ));
                            } catch (Exception exception) {
                                this.plugin.getLogger().warn(
                                        "Skipped auction sale " + rows.getString(1) + ": " + exception.getMessage()
                                );
                            }
                        }
                    }
                    result.complete(found);
                } catch (SQLException exception) {
                    result.completeExceptionally(exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            result.complete(new ArrayList<>());
        }
        return result;
    }

    /**
     * REPLACE keys on Id, so saving the same listing again overwrites its Data instead of adding a
     * row.
     */
    public Write saveListing(Listing listing) {
        return new Write(
                "REPLACE INTO `" + this.listings + "` (`Id`, `Data`) VALUES (?, ?)",
                listing.getId(),
                listing.write()
        );
    }

    public Write deleteListing(String id) {
        return new Write(
                "DELETE FROM `" + this.listings + "` WHERE `Id` = ?",
                id
        );
    }

    /**
     * A plain INSERT: an Id that already exists makes the statement fail, which rolls back the
     * whole group it is committed with.
     */
    public Write addClaim(Claim claim) {
        return new Write(
                "INSERT INTO `" + this.claims + "` (`Id`, `Owner`, `Data`) VALUES (?, ?, ?)",
                claim.getId(),
                claim.getOwner().toString(),
                claim.write()
        );
    }

    public Write removeClaim(String id) {
        return new Write(
                "DELETE FROM `" + this.claims + "` WHERE `Id` = ?",
                id
        );
    }

    /**
     * Seller, Buyer and Time are stored as their own columns besides Data so that sales() and
     * recentSales() can filter and order on them.
     */
    public Write addSale(Sale sale) {
        return new Write(
                "INSERT INTO `" + this.sales + "` (`Id`, `Seller`, `Buyer`, `Time`, `Data`) VALUES (?, ?, ?, ?, ?)",
                sale.getId(),
                sale.getSeller().toString(),
                sale.getBuyer().toString(),
                sale.getTime(),
                sale.write()
        );
    }

    /**
     * Banning twice is harmless because of REPLACE, and unbanning a player with no row changes
     * zero rows without an error.
     */
    public Write setBanned(UUID player, boolean banned) {
        return new Write(
                banned
                        ? "REPLACE INTO `" + this.bans + "` (`Player`) VALUES (?)"
                        : "DELETE FROM `" + this.bans + "` WHERE `Player` = ?",
                player.toString()
        );
    }

    /**
     * The notice id and its time are taken when this Write is built, not when it is saved, so the
     * Time that loadNotices orders by is the moment of creation.
     */
    public Write addNotice(UUID owner, String text) {
        return new Write(
                "INSERT INTO `" + this.notices + "` (`Id`, `Owner`, `Time`, `Text`) VALUES (?, ?, ?, ?)",
                UUID.randomUUID().toString(),
                owner.toString(),
                System.currentTimeMillis(),
                text
        );
    }

    /**
     * REPLACE on the (Player, Listing) key makes watching a listing twice leave a single row.
     */
    public Write addWatch(UUID player, String listing) {
        return new Write(
                "REPLACE INTO `" + this.watches + "` (`Player`, `Listing`) VALUES (?, ?)",
                player.toString(),
                listing
        );
    }

    public Write removeWatch(UUID player, String listing) {
        return new Write(
                "DELETE FROM `" + this.watches + "` WHERE `Player` = ? AND `Listing` = ?",
                player.toString(),
                listing
        );
    }

    /**
     * Removes every player's watch on the listing, not just one player's.
     */
    public Write deleteWatches(String listing) {
        return new Write(
                "DELETE FROM `" + this.watches + "` WHERE `Listing` = ?",
                listing
        );
    }

    /**
     * Overwrites the whole row for the entry, so Sold is whatever the state carries, usually
     * resetting the count for a new round.
     */
    public Write saveRestock(String entry, RestockState state) {
        return new Write(
                "REPLACE INTO `" + this.restock + "` (`Entry`, `Price`, `Base`, `Round`, `Stocked`, `Sold`) "
                        + "VALUES (?, ?, ?, ?, ?, ?)",
                entry,
                state.getPrice(),
                state.getBase(),
                state.getRound(),
                state.getStocked(),
                state.getSold()
        );
    }

    /**
     * Marks one restocked item of the given round as sold.
     */
    public Write restockSold(String entry, long round) {
        // The Round check means a sale from an earlier round changes nothing once saveRestock has
        // stored a newer round: a row at round 5 is untouched by a call with round 4, and apply
        // ignores the zero update count.
        return new Write(
                "UPDATE `" + this.restock + "` SET `Sold` = `Sold` + 1 WHERE `Entry` = ? AND `Round` = ?",
                entry,
                round
        );
    }

    public Write clearNotices(UUID owner) {
        return new Write(
                "DELETE FROM `" + this.notices + "` WHERE `Owner` = ?",
                owner.toString()
        );
    }

    /**
     * Saves the given changes as one transaction and says when they have been saved. A failed save is tried again until it goes
     * through; the result fails when the attempts run out, the wait is interrupted or the auction house stops.
     */
    public CompletableFuture<Void> commit(Write... writes) {
        return commit(Arrays.asList(writes));
    }

    public CompletableFuture<Void> commit(List<Write> writes) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        ExecutorService current = this.writer;
        if (current == null) {
            done.completeExceptionally(new IllegalStateException("the auction house is stopped"));
            return done;
        }
        // Copied so that changing the caller's list after this call cannot alter what gets
        // written.
        List<Write> copy = new ArrayList<>(writes);
        try {
            // The retry loop keeps the single writer thread busy, so every later commit and read
            // waits behind a change that keeps failing; that is what keeps the saved order the
            // same as the queued order.
            current.execute(() -> {
                int attempt = 1;
                while (true) {
                    try {
                        apply(copy);
                        done.complete(null);
                        return;
                    } catch (SQLException exception) {
                        // Once close() has started, the first failure ends the loop no matter how
                        // many attempts are left.
                        if (this.closing || attempt >= MAX_ATTEMPTS) {
                            this.plugin.getLogger().error(
                                    "Gave up saving an auction house change after " + attempt + " attempts",
                                    exception
                            );
                            done.completeExceptionally(exception);
                            return;
                        }
                        // Only the first failure is logged as a warning; later ones stay quiet
                        // until the final error, so a long outage does not flood the log.
                        if (attempt == 1) {
                            this.plugin.getLogger().warn(
                                    "Could not save an auction house change, trying again: " + exception.getMessage()
                            );
                        }
                        // min(attempt, 10) bounds the shift, so 250 shifted by 10 is 256000, which
                        // the cap brings back to 30000 instead of letting larger shifts grow the
                        // number further.
                        long wait = Math.min(MAX_BACKOFF_MILLIS, BACKOFF_MILLIS << Math.min(attempt, 10));
                        // An interrupted wait fails the result with the last database error;
                        // pause() has already set the interrupt flag again.
                        if (!pause(wait)) {
                            done.completeExceptionally(exception);
                            return;
                        }
                        attempt++;
                    }
                }
            });
        } catch (RejectedExecutionException exception) {
            done.completeExceptionally(exception);
        }
        return done;
    }

    /**
     * Saves the given changes as one transaction on the calling thread and waits until it is done.
     */
    public void commitNow(List<Write> writes) throws SQLException {
        // Bypasses the writer queue: there is no retry, no order relative to queued commits, and
        // it works before open() or after close() as long as the provider hands out connections.
        apply(writes);
    }

    /**
     * Saves the given changes like normal and only logs it when saving fails.
     */
    public void commitQuietly(String what, Write... writes) {
        // what only names the change in the log; a refused or stopped commit is logged the same
        // way as a database error.
        commit(writes).whenComplete((ignored, error) -> {
            if (error != null) {
                this.plugin.getLogger().error("Could not save " + what, error);
            }
        });
    }

    private void apply(List<Write> writes) throws SQLException {
        try (Connection connection = this.provider.getDataSource().getConnection()) {
            // The connection's auto-commit mode is remembered and restored in the finally block,
            // so it is handed back in the mode it came in.
            boolean auto = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                for (Write write : writes) {
                    try (PreparedStatement statement = connection.prepareStatement(write.sql)) {
                        // Values are bound by position in the order the factory method passed
                        // them, so that order must match the order of the question marks in the
                        // SQL.
                        for (int index = 0; index < write.values.length; index++) {
                            statement.setObject(index + 1, write.values[index]);
                        }
                        statement.executeUpdate();
                    }
                }
                // Reached only after every statement ran, so the group becomes visible all at
                // once; any failure before this rolls back the statements already run.
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(auto);
            }
        }
    }

    /**
     * Returns false instead of throwing when interrupted, and sets the flag again so the thread
     * still shows it was interrupted.
     */
    private static boolean pause(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * One statement in a group of changes.
     */
    public static final class Write {

        /**
         * The SQL already holds the resolved table name; only values are bound later.
         */
        private final String sql;
        private final Object[] values;

        /**
         * Private, so only AuctionStore's own factory methods can build a Write.
         */
        private Write(String sql, Object... values) {
            this.sql = sql;
            this.values = values;
        }

    }

}
