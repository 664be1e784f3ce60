/*
 * Opens a HikariCP connection pool from a JDBC URL and optional driver class given by the caller,
 * taking credentials, pool sizes and timeouts from the database configuration. The database type
 * is whatever the constructor received. connect builds the pool and close shuts it; dataSource
 * stays null until connect runs.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database.provider;

import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseType;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CustomJdbcProvider implements DatabaseProvider {
    @Getter
    private final DatabaseConfiguration settings;
    @Getter
    private final DatabaseType type;

    @Getter
    private final String jdbcUrl;
    @Getter
    private final String driverClassName;

    @Override
    public void connect() {
        dataSource = new HikariDataSource(generateProperties());
    }

    private HikariConfig generateProperties() {
        HikariConfig config = new HikariConfig();
        // A null or empty driver name leaves the driver choice to the JDBC URL.
        if( driverClassName != null && !driverClassName.isEmpty() )
            config.setDriverClassName( driverClassName );

        config.setJdbcUrl(jdbcUrl);
        config.setUsername(settings.getUsername());
        config.setPassword(settings.getPassword());
        config.addDataSourceProperty("tcpKeepAlive", true);

        config.setMaximumPoolSize(settings.getMaximumPoolSize());
        config.setMinimumIdle(settings.getMinimumIdle());
        config.setIdleTimeout(settings.getIdleTimeout());
        config.setMaxLifetime(settings.getMaxLifetime());
        config.setConnectionTimeout(settings.getConnectionTimeout());
        // A connection held longer than 60 seconds (60000 ms) is reported as a possible leak.
        config.setLeakDetectionThreshold(TimeUnit.SECONDS.toMillis(60));
        return config;
    }

    @Override
    public void close() throws SQLException {
        // The null and isClosed checks let close run before connect or more than once.
        if (dataSource != null && !dataSource.isClosed())
            dataSource.close();
    }

    @Getter
    private HikariDataSource dataSource;
}
