package com.norsavo.phoenixshop.sdk.api.config;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;

/**
 * Represents a platform-dependend configuration provider that is capable of
 * loading configuration from yaml files.
 */
public interface ConfigurationProvider
{
	/**
	 * Loads a {@link YamlConfiguration} from the given file
	 * @param file The file to load
	 * @return The loaded {@link YamlConfiguration}
	 */
	YamlConfiguration load(File file);

	/**
	 * Loads a {@link YamlConfiguration} from the given input stream
	 * @param stream The stream to load the configuration from
	 * @return The loaded {@link YamlConfiguration}
	 */
	YamlConfiguration load(InputStream stream);

	/**
	 * Loads a {@link YamlConfiguration} from the given reader
	 * @param reader The reader to load the configuration from
	 * @return The loaded {@link YamlConfiguration}
	 */
	YamlConfiguration load(Reader reader);
}
