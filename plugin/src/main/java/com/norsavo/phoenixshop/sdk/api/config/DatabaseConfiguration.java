/*
 * Describes the settings needed to reach a database: its type, address, name, port, credentials
 * and table prefix, plus pool sizing and timeout limits. Two settings have defaults that
 * implementations may override: empty extra JDBC url options and "database.db" as the sqlite file
 * name. The static sqlite() factory returns a configuration made of fixed values with type
 * "SQLITE".
 */
package com.norsavo.phoenixshop.sdk.api.config;

import com.norsavo.phoenixshop.sdk.api.exceptions.NotImplementedException;

/**
 * Represents the database configuration
 */
public interface DatabaseConfiguration
{
	String getType();

	String getAddress();

	String getName();

	int getPort();

	String getUsername();

	String getPassword();

	String getTablePrefix();

	/**
	 * Extra options appended to the JDBC url
	 */
	default String getJdbcUrlOptions()
	{
		return "";
	}

	/**
	 * Used for sqlite to store the name of the file to store the sqlite database to
	 */
	default String getSqliteFile()
	{
		return "database.db";
	}

	int getMaximumPoolSize();

	int getMinimumIdle();

	long getIdleTimeout();

	long getMaxLifetime();

	long getConnectionTimeout();

	long getFetchTimeout();

	/**
	 * Each getter of the returned object gives a constant, except the two credential getters. The
	 * table prefix is empty and the pool allows 10 connections with 5 idle.
	 */
	static DatabaseConfiguration sqlite()
	{
		return new DatabaseConfiguration()
		{
			@Override
			public String getType()
			{
				return "SQLITE";
			}

			@Override
			public String getAddress()
			{
				return "localhost";
			}

			@Override
			public String getName()
			{
				return "phoenixtest_db";
			}

			@Override
			public int getPort()
			{
				return 3306;
			}

			@Override
			public String getUsername()
			{
				// Every call throws, so code given this configuration must not read its username
				// or password.
				throw new NotImplementedException();
			}

			@Override
			public String getPassword()
			{
				throw new NotImplementedException();
			}

			@Override
			public String getTablePrefix()
			{
				return "";
			}

			@Override
			public int getMaximumPoolSize()
			{
				return 10;
			}

			@Override
			public int getMinimumIdle()
			{
				return 5;
			}

			@Override
			public long getIdleTimeout()
			{
				return 300000L;
			}

			@Override
			public long getMaxLifetime()
			{
				return 1700000L;
			}

			@Override
			public long getConnectionTimeout()
			{
				return 30000L;
			}

			@Override
			public long getFetchTimeout()
			{
				return 5000L;
			}
		};
	}
}
