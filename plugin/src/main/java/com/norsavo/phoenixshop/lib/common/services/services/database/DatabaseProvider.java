/*
 * Declares what a database backend supplies, namely connection lifecycle, settings, a Hikari data
 * source and its engine type, and gives every backend the same table-name formatting used by the
 * SQL builders.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database;

import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseTable;
import com.zaxxer.hikari.HikariDataSource;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;

import java.sql.SQLException;

import org.apache.commons.lang.Validate;

public interface DatabaseProvider {
    void connect();
    DatabaseConfiguration getSettings();
    HikariDataSource getDataSource();
    void close() throws SQLException;
    DatabaseType getType();

    default String formatTableName(DatabaseTable databaseTable) {
        return this.formatTableName(databaseTable.name());
    }

    /**
     * Replaces %prefix% with the configured prefix, failing with IllegalArgumentException when it
     * is null, then strips leading and trailing underscores; with prefix ps, %prefix%_shops gives
     * ps_shops and _shops_ gives shops.
     */
    default String formatTableName(String rawTableName) {
        if(rawTableName.contains("%prefix%")) {
            Validate.notNull(this.getSettings().getTablePrefix(), "Table prefix is null");
            rawTableName = rawTableName.replace("%prefix%", this.getSettings().getTablePrefix());
        }
        rawTableName = rawTableName.replaceAll("^_+|_+$", "");
        return rawTableName;
    }
}
