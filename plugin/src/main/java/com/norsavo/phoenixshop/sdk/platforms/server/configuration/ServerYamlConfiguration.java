/*
 * Wraps a Bukkit YamlConfiguration behind the plugin's YamlConfiguration interface. Reads and
 * writes are delegated to it, nested sections are rewrapped as ServerConfigurationSection, and
 * save failures are logged through the plugin logger instead of thrown. load swaps in a freshly
 * parsed config, so section wrappers obtained earlier keep pointing at the old data.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.configuration;

import com.google.common.collect.Sets;
import com.norsavo.phoenixshop.sdk.api.config.YamlConfiguration;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class ServerYamlConfiguration implements YamlConfiguration {

    private final Plugin plugin;
    private String resourceFileName;
    private org.bukkit.configuration.file.YamlConfiguration config;

    public ServerYamlConfiguration(Plugin plugin, org.bukkit.configuration.file.YamlConfiguration config) {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public void load(File file) {
        // Replaces the config rather than merging into it. Values set but not saved before this
        // call are lost, and earlier section wrappers still refer to the previous object.
        this.config = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
    }

    @Override
    public void save(File file) {
        // An IOException is logged and swallowed, so the caller gets no signal that the write
        // failed.
        try {
            config.save(file);
        } catch (IOException ex) {
            plugin.getLogger().error("Error saving config", ex);
        }
    }

    @Override
    public ServerConfigurationSection getSection(String path) {
        // Returns null when the path is missing or is not a section, so callers must check for
        // null.
        return Optional.ofNullable(config.getConfigurationSection(path)).map(ServerConfigurationSection::new).orElse(null);
    }

    @Override
    public boolean isSection(String path) {
        return config.get(path) instanceof org.bukkit.configuration.ConfigurationSection;
    }

    @Override
    public void set(String path, Object obj) {
        config.set(path, obj);
    }

    @Override
    public Object get(String path) {
        Object object = config.get(path);

        // Nested sections come back as ServerConfigurationSection wrappers that share the
        // underlying Bukkit data, so writes through them show up in this config.
        if(object instanceof org.bukkit.configuration.ConfigurationSection) {
            return new ServerConfigurationSection((org.bukkit.configuration.ConfigurationSection) object);
        }

        return object;
    }

    @Override
    public boolean isNull(String path) {
        return get(path) == null;
    }

    @Override
    public String getString(String path) {
        return config.getString(path);
    }

    @Override
    public Boolean getBoolean(String path) {
        // The Bukkit call returns a primitive boolean, so this boxed result is never null.
        return config.getBoolean(path);
    }

    @Override
    public int getInt(String path) {
        return config.getInt(path);
    }

    @Override
    public double getDouble(String path) {
        return config.getDouble(path);
    }

    @Override
    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    @Override
    public boolean contains(String path) {
        return config.contains(path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Returns a fresh copy of the keys, so callers may change the set freely.
        return Sets.newHashSet(config.getKeys(deep));
    }
}
