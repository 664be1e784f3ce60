package com.norsavo.phoenixshop.lib.common.services.services.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.lib.common.services.Services;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseField;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.MediumText;
import com.norsavo.phoenixshop.lib.common.services.services.database.provider.CustomJdbcProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.schema.SchemaColumn;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;
import com.norsavo.phoenixshop.sdk.platforms.server.LegacyServerPlugin;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The database service opens the configured database; the ORM tells which columns must change. */
class DatabaseServiceTest {

    @TempDir
    File folder;
    private CraftServer server;
    private ServerPlugin plugin;

    public static class Shop extends JavaPlugin {
    }

    @BeforeEach
    void start() throws Exception {
        server = new CraftServer(folder);
        plugin = LegacyServerPlugin.wrap(server.enablePlugin(Shop.class, new PluginDescriptionFile("PhoenixShop", "1.0", Shop.class.getName())));
    }

    @AfterEach
    void stop() {
        server.shutdown();
    }

    @Test
    void sqliteStoresARowAndReadsItBack() throws Exception {
        DatabaseProvider provider = Services.getDatabaseService().createProvider(plugin, DatabaseConfiguration.sqlite());
        try (Connection connection = provider.getDataSource().getConnection()) {
            connection.createStatement().execute("CREATE TABLE shops (Name VARCHAR(32), Price REAL)");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO shops VALUES (?, ?)")) {
                insert.setString(1, "Blocks");
                insert.setDouble(2, 2.5);
                insert.executeUpdate();
            }
            try (PreparedStatement select = connection.prepareStatement("SELECT Price FROM shops WHERE Name = ?")) {
                select.setString(1, "Blocks");
                ResultSet row = select.executeQuery();
                assertTrue(row.next());
                assertEquals(2.5, row.getDouble(1));
            }
        } finally {
            provider.close();
        }
        assertEquals(DatabaseType.SQLITE, provider.getType());
        assertTrue(new File(plugin.getDataFolder(), "database.db").isFile());
    }

    /** The built-in SQLite settings with another type, on port 1 of this machine, where nothing listens. */
    private static DatabaseConfiguration settings(String type) {
        DatabaseConfiguration sqlite = DatabaseConfiguration.sqlite();
        return (DatabaseConfiguration) Proxy.newProxyInstance(DatabaseConfiguration.class.getClassLoader(), new Class<?>[]{DatabaseConfiguration.class},
                (proxy, method, arguments) -> switch (method.getName()) {
                    case "getType" -> type;
                    case "getAddress" -> "127.0.0.1";
                    case "getPort" -> 1;
                    case "getUsername", "getPassword" -> "shop";
                    default -> method.invoke(sqlite, arguments);
                });
    }

    @Test
    void aWrongTypeOrAddressGivesTheServicesOwnError() {
        IllegalArgumentException type = assertThrows(IllegalArgumentException.class, () -> Services.getDatabaseService().createProvider(plugin, settings("oracle")));
        assertTrue(type.getMessage().startsWith("Unknown database type 'oracle'"));

        IllegalStateException address = assertThrows(IllegalStateException.class, () -> Services.getDatabaseService().createProvider(plugin, settings("PostgreSQL")));
        assertTrue(address.getMessage().startsWith("Could not open the postgresql database"));
    }

    @SuppressWarnings("unused")
    private static class Row {
        @DatabaseField(size = 64) String name;
        @DatabaseField Integer amount;
        @DatabaseField @MediumText String notes;
    }

    @Test
    void columnsChangeOnlyWhenTypeOrGivenSizeDiffers() throws Exception {
        DatabaseProvider mysql = new CustomJdbcProvider(DatabaseConfiguration.sqlite(), DatabaseType.MYSQL, "jdbc:mysql://localhost/shop", null);
        assertFalse(DatabaseORM.needsColumnChange(mysql, Row.class.getDeclaredField("name"), new SchemaColumn("Name", "varchar", 64)));
        assertTrue(DatabaseORM.needsColumnChange(mysql, Row.class.getDeclaredField("name"), new SchemaColumn("Name", "VARCHAR", 32)));
        assertFalse(DatabaseORM.needsColumnChange(mysql, Row.class.getDeclaredField("amount"), new SchemaColumn("Amount", "INT", 10)));
        assertTrue(DatabaseORM.needsColumnChange(mysql, Row.class.getDeclaredField("amount"), new SchemaColumn("Amount", "BIGINT", 19)));
        assertTrue(DatabaseORM.needsColumnChange(mysql, Row.class.getDeclaredField("notes"), new SchemaColumn("Notes", "TEXT", 65535)));
    }
}
