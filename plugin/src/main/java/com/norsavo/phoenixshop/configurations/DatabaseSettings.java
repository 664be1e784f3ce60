/*
 * Supplies database settings through DatabaseConfiguration. Type, address, credentials, table
 * prefix and JDBC options are configurable fields, while the SQLite path, pool sizes and timeouts
 * are fixed returns. copy duplicates the configurable fields, whereas clone yields a fresh
 * instance holding only defaults.
 */
package com.norsavo.phoenixshop.configurations;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseSettings extends Configuration implements DatabaseConfiguration {

    @ConfigField
    private String type = "sqlite";

    @ConfigField
    private String address = "localhost";
    @ConfigField
    private String name = "phoenixshop_db";
    @ConfigField
    private int port = 3306;
    @ConfigField
    private String username = "phoenixuser";
    @ConfigField
    private String password = "phoenixpassword";
    @ConfigField(path = "table-prefix")
    private String tablePrefix = "ps";
    @ConfigField(path = "jdbc-url-options")
    private String jdbcUrlOptions = "createDatabaseIfNotExist=true&useSSL=false&characterEncoding=UTF-8";

    /**
     * The pool, timeout and file getters ignore configuration and always return these constants.
     */
    @Override
    public String getSqliteFile() {
        return "data/database.db";
    }

    @Override
    public int getMaximumPoolSize() {
        return 10;
    }

    @Override
    public int getMinimumIdle() {
        return 5;
    }

    @Override
    public long getIdleTimeout() {
        return 300000;
    }

    @Override
    public long getMaxLifetime() {
        return 1700000;
    }

    @Override
    public long getConnectionTimeout() {
        return 30000;
    }

    @Override
    public long getFetchTimeout() {
        return 5000;
    }

    /**
     * Arguments follow the field declaration order that Lombok's all-args constructor uses, so
     * reordering the fields would silently misassign the same-typed strings.
     */
    public DatabaseSettings copy() {
        return new DatabaseSettings(this.type, this.address, this.name, this.port, this.username, this.password, this.tablePrefix, this.jdbcUrlOptions);
    }

    /**
     * Unlike copy, this returns a default instance, so none of this object's values carry over.
     */
    @Override
    public Configuration clone() {
        return new DatabaseSettings();
    }
}
