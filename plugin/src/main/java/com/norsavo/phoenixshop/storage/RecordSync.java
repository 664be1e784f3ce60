package com.norsavo.phoenixshop.storage;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class RecordSync<T extends Configuration> {

	private final PhoenixShop plugin;
	private final String kind;
	private final Class<T> type;
	private final Function<T, String> id;
	/**
	 * saved and positions mirror what was last written to the database, so sync can skip unchanged
	 * records. A write that fails undoes its change to saved from the writer thread, so the next
	 * sync makes it again: a failed put forgets the saved copy, a failed remove puts back an empty
	 * one.
	 */
	private final Map<String, String> saved = new ConcurrentHashMap<>();
	private final Map<String, Integer> positions = new HashMap<>();
	/**
	 * Held keys are stored lowercased and compared without case. saved and positions use the id
	 * exactly as written.
	 */
	private final Set<String> held = new HashSet<>();

	public RecordSync(PhoenixShop plugin, String kind, Class<T> type, Function<T, String> id) {
		this.plugin = plugin;
		this.kind = kind;
		this.type = type;
		this.id = id;
	}

	public List<T> load(File legacy, Function<File, List<T>> legacyReader) throws Exception {
		RecordStore store = plugin.getRecordStore();
		// Pending writes are waited for first, so the load sees the latest saves.
		store.flush();

		Map<String, String> rows = store.load(kind);
		List<T> loaded = new ArrayList<>();
		saved.clear();
		positions.clear();
		held.clear();

		// The legacy file is read only when the database has no rows of this kind, which makes the
		// move happen once.
		if (rows.isEmpty() && legacy != null && legacy.exists()) {
			loaded.addAll(legacyReader.apply(legacy));
			sync(loaded);

			File migrated = new File(legacy.getParentFile(), legacy.getName() + ".migrated");
			// If the rename fails the data is already in the database, and the nonempty table
			// keeps the file from being read again.
			if (!legacy.renameTo(migrated))
				plugin.getLogger()
						.warn("Could not rename " + legacy.getName() + "; it is no longer read, the database holds its data now.");
			plugin.getLogger().info("Moved " + loaded.size() + " " + kind + " entries from " + legacy.getName() + " into the database.");
			return loaded;
		}

		int position = 0;
		for (Map.Entry<String, String> row : rows.entrySet()) {
			T record = RecordStore.read(row.getValue(), type);
			if (record == null) {
				plugin.getLogger().warn(
						"Skipped " + kind + " entry " + row.getKey() + ": its saved data could not be read.");
				continue;
			}
			loaded.add(record);
			saved.put(row.getKey(), row.getValue());
			// Positions are renumbered from 0 over readable rows only, so a record saved after a
			// skipped row may be rewritten on the next sync.
			positions.put(row.getKey(), position++);
		}

		return loaded;
	}

	public void hold(T record) {
		String key = id.apply(record);
		if (key == null || key.isEmpty())
			return;

		held.add(key.toLowerCase(Locale.ROOT));
		// Forgetting the saved copy means sync rewrites the record if it is still in the list, and
		// does not delete it from the database if it is gone.
		saved.remove(key);
		positions.remove(key);
	}

	public boolean isHeld(String key) {
		return key != null && held.contains(key.toLowerCase(Locale.ROOT));
	}

	public void sync(List<T> current) {
		RecordStore store = plugin.getRecordStore();
		if (!store.isOpen())
			return;

		Set<String> seen = new HashSet<>();
		int position = 0;
		for (T record : current) {
			String key = id.apply(record);
			// Records with no id, and any repeat of an id already seen, are not stored. Only the
			// first copy keeps its place.
			if (key == null || key.isEmpty() || !seen.add(key))
				continue;

			String data = RecordStore.write(record);
			Integer before = positions.put(key, position);
			// A row is written when its data changed, when it is new, or when it moved. Comparing
			// Integer to int unboxes the value, so this is a value comparison.
			if (!data.equals(saved.put(key, data)) || before == null || before != position)
				store.put(kind, key, position, data, () -> saved.remove(key, data));
			position++;
		}

		// A copy of the key set is used because entries are removed while looping.
		for (String key : new ArrayList<>(saved.keySet())) {
			if (seen.contains(key))
				continue;
			saved.remove(key);
			positions.remove(key);
			store.remove(kind, key, () -> saved.putIfAbsent(key, ""));
		}
	}
}
