/*
 * Persists the dashboard's key/value state and its queue of unsent events in two SQL tables, and
 * owns the single worker thread that runs the sync's statements. open creates the tables and
 * starts the worker, execute queues tasks on it, and close drains it. Before open and after close,
 * execute drops its task. Each statement opens and closes its own connection from the provider's
 * data source, so no connection is held between calls.
 */
package com.norsavo.phoenixshop.dashboard;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseCharset;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The dashboard's own storage: the upload cursor, the server credentials and a
 * durable queue of events waiting to be sent. Its tables live in the given
 * provider's database under the configured table prefix.
 *
 * A shop's contents are not stored here at all: they are rebuilt in memory and
 * sent whole each time.
 *
 * The sync runs its statements on a single worker thread, so a writer always sees
 * the previous write.
 */
public class DashboardStore {

    /**
     * The annotated names carry a %prefix% placeholder that formatTableName resolves in the
     * constructor. These classes exist only to hold the annotation.
     */
    @DatabaseTable(name = "%prefix%_dashboard_state")
    private static final class StateTable {}

    @DatabaseTable(name = "%prefix%_dashboard_events")
    private static final class EventsTable {}

    /** One queued event, identified by a random id. */
    public static final class StoredEvent {
        /**
         * Package-private so Dashboard can read the fields when building the upload body. data is
         * the event's map already turned into JSON text.
         */
        final String id;
        final String type;
        final long time;
        final String data;

        StoredEvent(String id, String type, long time, String data) {
            this.id = id;
            this.type = type;
            this.time = time;
            this.data = data;
        }
    }

    private final PhoenixShop plugin;
    private final DatabaseProvider provider;
    /**
     * Resolved table names, joined directly into every SQL string; only values go through
     * statement parameters.
     */
    private final String state;
    private final String events;
    private ExecutorService worker;

    public DashboardStore(PhoenixShop plugin, DatabaseProvider provider) {
        this.plugin = plugin;
        this.provider = provider;
        this.state = provider.formatTableName(StateTable.class.getAnnotation(DatabaseTable.class));
        this.events = provider.formatTableName(EventsTable.class.getAnnotation(DatabaseTable.class));
    }

    /** Creates the tables and starts the worker thread. */
    public void open() throws SQLException {
        // Tables are created before the worker starts, so no queued task can run against a missing
        // table.
        try (Connection connection = provider.getDataSource().getConnection()) {
            DatabaseCharset.createTable(connection, state,
                    "CREATE TABLE IF NOT EXISTS `" + state + "` ("
                            + "`Key` VARCHAR(64) NOT NULL PRIMARY KEY, "
                            + "`Value` TEXT NOT NULL)", plugin.getLogger());

            // Id holds a UUID string, which is 36 characters. Data is MEDIUMTEXT to fit larger
            // event payloads.
            DatabaseCharset.createTable(connection, events,
                    "CREATE TABLE IF NOT EXISTS `" + events + "` ("
                            + "`Id` VARCHAR(36) NOT NULL PRIMARY KEY, "
                            + "`Type` VARCHAR(64) NOT NULL, "
                            + "`Time` BIGINT NOT NULL, "
                            + "`Data` MEDIUMTEXT NOT NULL)", plugin.getLogger());
        }

        worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "PhoenixShop-Dashboard");
            // A daemon thread does not keep the JVM alive if close is never called.
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Stops the worker, waiting up to ten seconds for queued tasks. Safe to call more than once. */
    public void close() {
        if (worker == null) return;

        // shutdown lets tasks already queued finish but accepts no new ones. The wait is capped so
        // stopping the plugin cannot hang on a slow task.
        worker.shutdown();
        try {
            if (!worker.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warn("The web dashboard was still saving when the plugin stopped.");
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        // Nulling the worker makes later close calls return at once and makes execute ignore new
        // tasks.
        worker = null;
    }

    /** Runs a task on the worker thread. Ignored once the dashboard is closed. */
    public void execute(Runnable task) {
        // A task submitted before open or after close is dropped without running.
        if (worker == null) return;
        worker.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                plugin.getLogger().error("The web dashboard task failed", ex);
            }
        });
    }

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    String get(String key) throws SQLException {
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT `Value` FROM `" + state + "` WHERE `Key` = ?")) {
            statement.setString(1, key);
            try (ResultSet rows = statement.executeQuery()) {
                // Returns null when the key has no row.
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }

    void set(String key, String value) throws SQLException {
        // REPLACE INTO overwrites any row with the same key, so set both inserts and updates.
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "REPLACE INTO `" + state + "` (`Key`, `Value`) VALUES (?, ?)")) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        }
    }

    // ---------------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------------

    void addEvent(StoredEvent event) throws SQLException {
        // A duplicate id violates the primary key and throws; Dashboard makes ids from random
        // UUIDs.
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO `" + events + "` (`Id`, `Type`, `Time`, `Data`) VALUES (?, ?, ?, ?)")) {
            statement.setString(1, event.id);
            statement.setString(2, event.type);
            statement.setLong(3, event.time);
            statement.setString(4, event.data);
            statement.executeUpdate();
        }
    }

    List<StoredEvent> events(int limit) throws SQLException {
        List<StoredEvent> found = new ArrayList<>();
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT `Id`, `Type`, `Time`, `Data` FROM `" + events + "` ORDER BY `Time`, `Id` LIMIT ?")) {
            statement.setInt(1, limit);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    found.add(new StoredEvent(rows.getString(1), rows.getString(2), rows.getLong(3), rows.getString(4)));
                }
            }
        }
        return found;
    }

    int countEvents() throws SQLException {
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM `" + events + "`");
             ResultSet rows = statement.executeQuery()) {
            // Returns 0 if the count query yields no row.
            return rows.next() ? rows.getInt(1) : 0;
        }
    }

    void removeEvents(List<StoredEvent> sent) throws SQLException {
        // An empty list returns before a connection is opened.
        if (sent.isEmpty()) return;
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM `" + events + "` WHERE `Id` = ?")) {
            for (StoredEvent event : sent) {
                statement.setString(1, event.id);
                statement.addBatch();
            }
            // All deletes go in one batch; an id that is no longer present deletes nothing.
            statement.executeBatch();
        }
    }

    void trimEvents(long before) throws SQLException {
        try (Connection connection = provider.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM `" + events + "` WHERE `Time` < ?")) {
            // Deletes every event whose epoch-millisecond time is before the given one, sent or
            // not.
            statement.setLong(1, before);
            statement.executeUpdate();
        }
    }
}
