/*
 * Captures the internal pool size and the database connection values from a SettingsConfiguration
 * into a private key-to-value map. Two snapshots can then be compared to list which of these keys
 * differ.
 */
package com.norsavo.phoenixshop.configurations;

import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class RestartSettings {
    private final Map<String, Object> values;
    private RestartSettings(Map<String, Object> values) {
        this.values = values;
    }

    public static RestartSettings of(SettingsConfiguration settings) {
        DatabaseConfiguration database = settings.getDatabase();
        // LinkedHashMap keeps insertion order, so changedIn reports keys in the order they are put
        // below.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("performance.internal-pool-size", settings.getInternalPoolSize());
        values.put("database.type", database.getType());
        values.put("database.address", database.getAddress());
        values.put("database.port", database.getPort());
        values.put("database.name", database.getName());
        values.put("database.username", database.getUsername());
        values.put("database.password", database.getPassword());
        values.put("database.table-prefix", database.getTablePrefix());
        values.put("database.jdbc-url-options", database.getJdbcUrlOptions());
        return new RestartSettings(values);
    }

    public List<String> changedIn(RestartSettings other) {
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, Object> entry : this.values.entrySet()) {
            // Objects.equals lets null match only null. A key missing from other counts as null,
            // so it is reported unless this side's value is also null. For example, port 3306
            // against 3307 adds "database.port".
            if (!Objects.equals(entry.getValue(), other.values.get(entry.getKey()))) changed.add(entry.getKey());
        }
        return changed;
    }
}
