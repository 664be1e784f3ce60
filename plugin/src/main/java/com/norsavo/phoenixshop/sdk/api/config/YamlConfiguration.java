package com.norsavo.phoenixshop.sdk.api.config;

import java.io.File;

/**
 * Represents a yaml file.
 */
public interface YamlConfiguration extends ConfigurationSection
{
	/**
	 * Reads the file into this section.
	 */
	void load(File file);

	void save(File file);
}
