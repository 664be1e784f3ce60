/*
 * Stores records of several kinds in one database table, each keyed by kind and id and holding a
 * position and a text body. open must be called first, because it resolves the table name, creates
 * the table and starts a single daemon writer thread. put and remove only queue their statements
 * on that thread, while load reads on the calling thread. flush is therefore used to wait for
 * queued writes before reading them back. write and read turn a Configuration into YAML text and
 * back for the Data column.
 */
package com.norsavo.phoenixshop.storage;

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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.configuration.file.YamlConfiguration;

public class RecordStore {

	/**
	 * Exists only to carry the table annotation that open passes to the provider to get the table
	 * name.
	 */
	@DatabaseTable(name = "%prefix%_records")
	private static final class RecordsTable {
	}

	@FunctionalInterface
	private interface Write {
		void apply(Connection connection) throws SQLException;
	}

	private final PhoenixShop plugin;
	private DatabaseProvider provider;
	private String table;
	/**
	 * Null until open and again after close, so isOpen and run use it as the open flag.
	 */
	private ExecutorService writer;

	public RecordStore(PhoenixShop plugin) {
		this.plugin = plugin;
	}

	public void open(DatabaseProvider provider) throws SQLException {
		this.provider = provider;
		table = provider.formatTableName(RecordsTable.class.getAnnotation(DatabaseTable.class));

		try (Connection connection = provider.getDataSource().getConnection()) {
			DatabaseCharset.createTable(connection, table, "CREATE TABLE IF NOT EXISTS `" + table
					+ "` (`Kind` VARCHAR(48) NOT NULL, `Id` VARCHAR(128) NOT NULL, `Position` INT NOT NULL, `Data` MEDIUMTEXT NOT NULL, PRIMARY KEY (`Kind`, `Id`))",
					plugin.getLogger());
		}

		// One thread runs the writes one at a time in the order they were queued, which flush
		// relies on. As a daemon thread it does not keep the JVM alive.
		writer = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "PhoenixShop-Records");
			thread.setDaemon(true);
			return thread;
		});
	}

	public void close() {
		if (writer == null)
			return;

		writer.shutdown();
		try {
			// Queued writes get up to 10 seconds to finish, and writer is cleared afterwards even
			// if they have not.
			if (!writer.awaitTermination(10, TimeUnit.SECONDS))
				plugin.getLogger().warn("Some saved data was still being written when the plugin stopped.");
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
		writer = null;
	}

	public void flush() {
		// The field is read once into a local, so a close that clears the field during this call
		// cannot leave it null here.
		ExecutorService writer = this.writer;
		if (writer == null)
			return;

		try {
			// The empty task runs only after every task queued before it. For example, after a put
			// of id a and then id b, waiting on it waits for both writes.
			writer.submit(() -> {
			}).get(10, TimeUnit.SECONDS);
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		} catch (TimeoutException ignored) {
			plugin.getLogger().warn("Saved data is still being written, so what is read back may be missing the latest changes.");
		} catch (ExecutionException | RejectedExecutionException exception) {
			plugin.getLogger().error("Could not wait for saved data to be written", exception);
		}
	}

	public boolean isOpen() {
		return writer != null;
	}

	public Map<String, String> load(String kind) throws SQLException {
		Map<String, String> records = new LinkedHashMap<>();
		// Rows come back ordered by Position, and the LinkedHashMap keeps that order while mapping
		// each Id to its Data.
		try (Connection connection = provider.getDataSource().getConnection();
				PreparedStatement statement = connection
						.prepareStatement("SELECT `Id`, `Data` FROM `" + table + "` WHERE `Kind` = ? ORDER BY `Position`")) {
			statement.setString(1, kind);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next())
					records.put(rows.getString(1), rows.getString(2));
			}
		}
		return records;
	}

	public void put(String kind, String id, int position, String data, Runnable failed) {
		run(connection -> {
			// REPLACE overwrites any row with the same Kind and Id, because those two columns form
			// the primary key.
			try (PreparedStatement statement = connection.prepareStatement("REPLACE INTO `" + table
					+ "` (`Kind`, `Id`, `Position`, `Data`) VALUES (?, ?, ?, ?)")) {
				statement.setString(1, kind);
				statement.setString(2, id);
				statement.setInt(3, position);
				statement.setString(4, data);
				statement.executeUpdate();
			}
		}, failed);
	}

	public void remove(String kind, String id, Runnable failed) {
		run(connection -> {
			try (PreparedStatement statement = connection
					.prepareStatement("DELETE FROM `" + table + "` WHERE `Kind` = ? AND `Id` = ?")) {
				statement.setString(1, kind);
				statement.setString(2, id);
				statement.executeUpdate();
			}
		}, failed);
	}

	public static String write(Configuration record) {
		YamlConfiguration yaml = new YamlConfiguration();
		new ConfigurationWriter(record).writeConfiguration(yaml);
		return yaml.saveToString();
	}

	public static <T extends Configuration> T read(String data, Class<T> type) {
		try {
			YamlConfiguration yaml = new YamlConfiguration();
			yaml.loadFromString(data);
			return new ConfigurationReader().readConfiguration(yaml, type);
		} catch (Exception ignored) {
			// Any failure to parse or map the text gives null, so callers must check the result.
			return null;
		}
	}

	private void run(Write write, Runnable failed) {
		// Before open or after close the write is dropped and failed is not run.
		if (writer == null)
			return;

		writer.execute(() -> {
			try (Connection connection = provider.getDataSource().getConnection()) {
				write.apply(connection);
			} catch (SQLException exception) {
				// The caller has already returned, so it is told through failed, on this thread.
				plugin.getLogger().error("Could not save data to the database", exception);
				failed.run();
			}
		});
	}
}
