package com.norsavo.phoenixshop.sdk.api.config;

/**
 * Represents the plugin configuration.
 */
public interface PluginConfiguration
{
	DatabaseConfiguration getDatabase();

	/**
	 * Size of the plugin's own internal pool, separate from the database pool.
	 */
	int getInternalPoolSize();
}
