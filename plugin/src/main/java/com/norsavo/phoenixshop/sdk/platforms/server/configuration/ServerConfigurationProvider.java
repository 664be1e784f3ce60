/*
 * Builds the plugin's YamlConfiguration from a file, stream or reader. Each input is parsed with
 * Bukkit's YAML loader and the result is wrapped in a ServerYamlConfiguration that carries this
 * plugin, so the wrapper can later log save errors.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.configuration;

import com.norsavo.phoenixshop.sdk.api.config.ConfigurationProvider;
import com.norsavo.phoenixshop.sdk.api.config.YamlConfiguration;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class ServerConfigurationProvider implements ConfigurationProvider {
    private ServerPlugin plugin;

    public ServerConfigurationProvider(ServerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public YamlConfiguration load(File file) {
        return new ServerYamlConfiguration(plugin, org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file));
    }

    @Override
    public YamlConfiguration load(InputStream stream) {
        // Decodes the stream explicitly as UTF-8 rather than in the platform default charset, so
        // non-ASCII text reads the same on every server. The reader is not closed in this method.
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);

        return new ServerYamlConfiguration(plugin, org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(reader));
    }

    @Override
    public YamlConfiguration load(Reader reader) {
        return new ServerYamlConfiguration(plugin, org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(reader));
    }
}
