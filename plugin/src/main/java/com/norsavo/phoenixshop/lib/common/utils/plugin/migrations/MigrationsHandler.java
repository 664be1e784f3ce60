/*
 * Keeps a plugin's data migrations in step with a stored counter in the data folder's
 * migrations.json. runMigrations reads the last recorded id, runs each migration whose id is
 * higher, then writes the highest id reached back to the file. Migrations are taken in list order,
 * and the counter rises as they pass, so a migration whose id is not above one already passed is
 * skipped. For example, with 2 stored and ids 1, 2, 3, 4 in the list, 3 and 4 run and 4 is saved;
 * if 4 throws, 3 is saved.
 */
package com.norsavo.phoenixshop.lib.common.utils.plugin.migrations;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.plugin.java.JavaPlugin;

public class MigrationsHandler {
    private final JavaPlugin plugin;
    private final Gson gson;

    /**
     * Shortcut for the common case; each call builds a fresh handler, so nothing is kept between
     * runs.
     */
    public static void runMigrations(JavaPlugin plugin, List<PluginMigration> migrations) {
        new MigrationsHandler(plugin).runMigrations(migrations);
    }

    public MigrationsHandler(JavaPlugin plugin) {
        this.plugin = plugin;
        this.gson = new Gson();
    }

    public void runMigrations(List<PluginMigration> migrations) {
        long currentMigration = getCurrentMigrationFromFile();
        plugin.getLogger().info("Current migration: #" + currentMigration);

        // Without a migrations file nothing is run; only the latest id is recorded.
        boolean ignoreMigrations = currentMigration < 0;
        boolean migrationsExecuted = false;

        for (PluginMigration migrationConsumer : migrations) {
            long migrationId = migrationConsumer.getCurrentId();

            if (migrationId > currentMigration) {
                if (!ignoreMigrations) {
                    try {
                        migrationConsumer.accept(plugin);
                        migrationsExecuted = true;
                        plugin.getLogger().info("Migration #" + migrationId + " executed successfully.");
                    } catch (Exception e) {
                        // A failing migration is logged and stops the run; its id is not recorded,
                        // so it is retried on the next start.
                        plugin.getLogger().severe("Error executing migration " + migrationId + ": " + e.getMessage());
                        break;
                    }
                }
                // Also reached when migrations are ignored, so a first start records the newest id
                // without running anything.
                currentMigration = migrationId;
            }
        }

        if (!migrationsExecuted) {
            plugin.getLogger().info("No migrations to run.");
        }

        // Saved even after a failure, so the id of the last successful migration is kept.
        saveCurrentMigrationToFile(currentMigration);
    }

    /**
     * Returns -1 when the file is absent, the stored value when present, and 0 when the file has
     * no such key, is empty (Gson then yields null) or cannot be read, so every migration with a
     * positive id runs again.
     */
    private long getCurrentMigrationFromFile() {
        File configFile = new File(plugin.getDataFolder(), "migrations.json");

        if (!configFile.exists()) {
            plugin.getLogger().info("Migrations file not founded.");
            return -1;
        }

        try (FileReader reader = new FileReader(configFile)) {
            JsonObject jsonObject = gson.fromJson(reader, JsonObject.class);
            if (jsonObject != null && jsonObject.has("currentMigration")) {
                return jsonObject.get("currentMigration").getAsLong();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Overwrites the whole file with a single currentMigration property.
     */
    private void saveCurrentMigrationToFile(long currentMigration) {
        File configFile = new File(plugin.getDataFolder(), "migrations.json");

        if (!configFile.exists()) {
            try {
                // If the file cannot be created, for example because the data folder does not
                // exist, the error is printed and nothing is saved.
                configFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        try (FileWriter writer = new FileWriter(configFile)) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("currentMigration", currentMigration);
            gson.toJson(jsonObject, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a MigrationConsumer lambda as a PluginMigration by passing accept straight to it.
     */
    @Deprecated
    @Getter
    @Setter
    public static class LegacyMigration<T extends JavaPlugin> extends PluginMigration<T> {

        private MigrationConsumer<T> action;

        public LegacyMigration(long currentId, MigrationConsumer<T> action) {
            super(currentId);
            this.action = action;
        }

        @Override
        public void accept(T plugin) throws Exception {
            this.action.accept(plugin);
        }
    }

    /**
     * The handler compares currentId against the stored counter, so ids must rise in the order
     * migrations are listed.
     */
    public static abstract class PluginMigration<T extends JavaPlugin> {
        @Getter
        private final long currentId;

        public PluginMigration(long currentId) {
            this.currentId = currentId;
        }

        /**
         * Throwing an exception is allowed; the handler catches it and stops, so this and later
         * migrations run again on the next start.
         */
        public abstract void accept(T plugin) throws Exception;
    }

    /**
     * Unlike java.util.function.Consumer, accept may throw checked exceptions, which the handler
     * catches.
     */
    public interface MigrationConsumer<T> {
        void accept(T plugin) throws Exception;
    }
}
