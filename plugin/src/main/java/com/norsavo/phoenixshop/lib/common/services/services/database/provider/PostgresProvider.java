/*
 * Opens a HikariCP pool to a PostgreSQL server with the PostgreSQL driver, building the JDBC URL
 * from the address, port, database name and optional URL options in the configuration.
 * Credentials, pool sizes and timeouts come from the same configuration; connect creates the pool
 * and close shuts it.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database.provider;

import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseProvider;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseType;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PostgresProvider implements DatabaseProvider {
    public static final String DRIVER = "org.postgresql.Driver";
    @Getter
    private final DatabaseConfiguration settings;

    @Override
    public void connect() {
        dataSource = new HikariDataSource(generateProperties());
    }

    private HikariConfig generateProperties() {
        HikariConfig config = new HikariConfig();
        config.setDriverClassName( DRIVER );

        config.setJdbcUrl(buildJdbcUrl());
        config.setUsername(settings.getUsername());
        config.setPassword(settings.getPassword());
        config.addDataSourceProperty("tcpKeepAlive", true);

        config.setMaximumPoolSize(settings.getMaximumPoolSize());
        config.setMinimumIdle(settings.getMinimumIdle());
        config.setIdleTimeout(settings.getIdleTimeout());
        config.setMaxLifetime(settings.getMaxLifetime());
        config.setConnectionTimeout(settings.getConnectionTimeout());
        config.setLeakDetectionThreshold(TimeUnit.SECONDS.toMillis(60));
        return config;
    }

    /**
     * Parses the options into ordered pairs and rebuilds the query. Example: "?ssl=true& a = b
     * &bad&=x&ssl=false" yields "?ssl=false&a=b": the leading ? is stripped, entries are trimmed,
     * entries without a key before = are dropped, and a repeated key keeps its first position but
     * takes its last value.
     */
    private String buildJdbcUrl() {
        Map<String, String> parameters = new LinkedHashMap<>();
        String properties = settings.getJdbcUrlOptions();
        if (properties != null) {
            String raw = properties.startsWith("?") ? properties.substring(1) : properties;
            for (String entry : raw.split("&")) {
                String parameter = entry.trim();
                int separator = parameter.indexOf('=');
                if (separator <= 0) continue;
                parameters.put(parameter.substring(0, separator).trim(), parameter.substring(separator + 1).trim());
            }
        }

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // The first pair gets ? and later ones &, so null or empty options add no query at
            // all.
            query.append(query.length() == 0 ? '?' : '&')
                    .append(parameter.getKey())
                    .append('=')
                    .append(parameter.getValue());
        }

        return "jdbc:postgresql://" + settings.getAddress() + ":" + settings.getPort() + "/" + settings.getName() + query;
    }

    @Override
    public void close() throws SQLException {
        if( dataSource != null && !dataSource.isClosed() )
            dataSource.close();
    }

    @Override
    public DatabaseType getType() {
        return DatabaseType.POSTGRESQL;
    }

    @Getter
    private HikariDataSource dataSource;
}
