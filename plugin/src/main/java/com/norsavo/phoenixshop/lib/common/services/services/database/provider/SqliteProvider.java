/*
 * Opens a small HikariCP pool on an SQLite file inside the plugin's data folder, creating folders
 * as needed. Before connecting it moves an older database.db and its -wal and -shm side files to
 * the configured name; if a move fails, it moves back what was already moved and keeps using the
 * old file. close shuts the pool and getType reports SQLITE.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database.provider;

import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseType;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SqliteProvider implements DatabaseProvider {
    @Getter
    private final ServerPlugin plugin;
    @Getter
    private final DatabaseConfiguration settings;

    @Override
    public void connect() {
        if ( !plugin.getDataFolder().exists() )
            plugin.getDataFolder().mkdirs();

        // The database file, resolved against the data folder; its parent folders are created
        // first.
        File databaseFile = new File( plugin.getDataFolder(), settings.getSqliteFile() );
        if ( databaseFile.getParentFile() != null && !databaseFile.getParentFile().exists() )
            databaseFile.getParentFile().mkdirs();

        // moveLegacy runs before the pool is built, so its check on whether the new file exists
        // sees the disk before any connection opens.
        dataSource = new HikariDataSource( generateProperties( moveLegacy( databaseFile ) ) );
    }

    private static final String LEGACY_FILE = "database.db";
    private static final String[] SIDE_FILES = { "-wal", "-shm", "" };
    private File moveLegacy(File file) {
        File legacy = new File( plugin.getDataFolder(), LEGACY_FILE );
        // Nothing to move when the configured file already is database.db.
        if ( file.getAbsoluteFile().equals( legacy.getAbsoluteFile() ) ) return file;

        // An existing target is never overwritten, and with no legacy file there is nothing to do;
        // both cases keep the configured path.
        if ( file.exists() || !legacy.isFile() ) return file;

        List<String> moved = new ArrayList<>();
        try {
            // The empty suffix moves the main file last; each moved suffix is recorded so putBack
            // undoes exactly those.
            for ( String suffix : SIDE_FILES ) {
                File from = new File( legacy.getPath() + suffix );
                if ( !from.isFile() ) continue;
                Files.move( from.toPath(), new File( file.getPath() + suffix ).toPath() );
                moved.add( suffix );
            }
            plugin.getLogger().info( "Moved " + LEGACY_FILE + " to " + settings.getSqliteFile() + "." );
            return file;
        } catch ( IOException ex ) {
            plugin.getLogger().error( "Could not move " + LEGACY_FILE + " to " + settings.getSqliteFile() + ", so the database stays where it is.", ex );
            putBack( legacy, file, moved );
            return legacy;
        }
    }

    /**
     * Each move back is tried on its own, so one failure is logged and the rest are still
     * restored.
     */
    private void putBack(File legacy, File file, List<String> moved) {
        for ( String suffix : moved ) {
            try {
                Files.move( new File( file.getPath() + suffix ).toPath(), new File( legacy.getPath() + suffix ).toPath() );
            } catch ( IOException ex ) {
                plugin.getLogger().error( "Could not move " + settings.getSqliteFile() + suffix + " back to " + LEGACY_FILE + suffix + ". Move it back by hand before the next start.", ex );
            }
        }
    }

    private HikariConfig generateProperties(File databaseFile) {
        HikariConfig config = new HikariConfig();
        config.setPoolName( "CyberSQLitePool" );
        config.setDriverClassName( "org.sqlite.JDBC" );
        config.setJdbcUrl( "jdbc:sqlite:" + databaseFile.getAbsolutePath() );
        // Passed as driver properties: WAL journal mode and a 5000 ms wait when the file is
        // locked.
        config.addDataSourceProperty("journal_mode", "WAL");
        config.addDataSourceProperty("busy_timeout", "5000");

        config.setConnectionTestQuery("PRAGMA user_version;");
        config.setMaxLifetime( TimeUnit.MINUTES.toMillis( 30 ) );
        config.setIdleTimeout( TimeUnit.MINUTES.toMillis( 10 ) );
        config.setMaximumPoolSize( 5 );
        config.setMinimumIdle( 1 );
        config.setValidationTimeout( TimeUnit.SECONDS.toMillis( 3 ) );
        // Leak warnings come after 10 seconds, sooner than the 60 used by the server providers.
        config.setLeakDetectionThreshold( TimeUnit.SECONDS.toMillis( 10 ) );

        return config;
    }

    @Override
    public void close() throws SQLException {
        if( dataSource != null && !dataSource.isClosed() )
            dataSource.close();
    }

    @Override
    public DatabaseType getType() {
        return DatabaseType.SQLITE;
    }

    @Getter
    private HikariDataSource dataSource;
}
