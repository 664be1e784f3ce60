package com.norsavo.phoenixshop.lib.common.services.services.database;

import com.norsavo.phoenixshop.lib.common.services.services.database.provider.CustomJdbcProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.provider.PostgresProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.provider.SqliteProvider;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.Locale;

/**
 * Builds the provider for the configured database type and connects it.
 */
public class DatabaseService {

    /**
     * Picks the provider by {@link DatabaseConfiguration#getType()} (sqlite, postgresql, mysql or
     * mariadb, in any case) and connects it, so the caller can use it at once. MySQL and MariaDB
     * go through {@link CustomJdbcProvider} and the MySQL driver, which the server brings.
     *
     * @throws IllegalArgumentException when the type is none of these
     * @throws IllegalStateException when the database cannot be opened
     */
    public DatabaseProvider createProvider(ServerPlugin plugin, DatabaseConfiguration settings) {
        String type = settings.getType() == null ? "" : settings.getType().toLowerCase(Locale.ROOT);
        DatabaseProvider provider = switch (type) {
            case "sqlite" -> new SqliteProvider(plugin, settings);
            case "postgresql" -> new PostgresProvider(settings);
            case "mysql" -> new CustomJdbcProvider(settings, DatabaseType.MYSQL, jdbcUrl("mysql", settings), "com.mysql.cj.jdbc.Driver");
            case "mariadb" -> new CustomJdbcProvider(settings, DatabaseType.MARIADB, jdbcUrl("mysql", settings), "com.mysql.cj.jdbc.Driver");
            default -> throw new IllegalArgumentException("Unknown database type '" + settings.getType() + "': use sqlite, mysql, mariadb or postgresql.");
        };
        try {
            provider.connect();
        } catch (RuntimeException ex) {
            throw new IllegalStateException("Could not open the " + type + " database: " + ex.getMessage(), ex);
        }
        return provider;
    }

    private static String jdbcUrl(String scheme, DatabaseConfiguration settings) {
        String options = settings.getJdbcUrlOptions();
        return "jdbc:" + scheme + "://" + settings.getAddress() + ":" + settings.getPort() + "/" + settings.getName()
                + (options == null || options.isEmpty() ? "" : "?" + options);
    }
}
