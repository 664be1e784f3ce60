/*
 * Wraps one YAML file on disk in a Bukkit FileConfiguration, with typed getters and setters that
 * delegate to the loaded config. The first time the file is missing, a bundled resource with the
 * same file name is copied into place. A static map keyed by a location string shares one File
 * across instances built for the same place: the first constructor call registers itself and later
 * calls reuse its File, but each instance still loads its own config. Every constructor ends with
 * reloadConfig, and set changes memory only until saveConfig or saveDefault writes it.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration;

import com.google.common.collect.Maps;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class ConfigFile {
    /**
     * Each constructor builds its key differently: "absolutePath:sub", "pluginName:name" or
     * "pluginName:folder/name". So one file reached through two different constructors gets two
     * entries. For example, plugin "Shop" with name "config.yml" gives the key "Shop:config.yml".
     */
    private static final Map<String, ConfigFile> files = Maps.newHashMap();

    @Getter
    private final Plugin plugin;
    @Getter
    private final File file;
    @Getter
    private FileConfiguration config;
    /**
     * The ServerPlugin overloads only unwrap through getOriginal and defer to the matching Plugin
     * constructors.
     */
    public ConfigFile(ServerPlugin plugin, File path, String sub) {
        this(plugin.getOriginal(), path, sub);
    }
    public ConfigFile(ServerPlugin plugin, String sub) {
        this(plugin.getOriginal(), sub);
    }

    public ConfigFile(ServerPlugin plugin, String sub, String folder) {
        this(plugin.getOriginal(), sub, folder);
    }

    public ConfigFile(Plugin plugin, File path, String sub) {
        this.plugin = plugin;
        String usedKey = path.getAbsolutePath() + ":" + sub;
        if (files.containsKey(usedKey)) {
            file = files.get(usedKey).file;
        } else {
            file = new File(path, sub);
            files.put(usedKey, this);
        }
        reloadConfig();
    }

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        String usedKey = plugin.getName() + ":" + name;
        if (files.containsKey(usedKey)) {
            file = files.get(usedKey).file;
        } else {
            file = new File(plugin.getDataFolder(), name);
            files.put(usedKey, this);
        }
        reloadConfig();
    }

    public ConfigFile(Plugin plugin, String name, String folder) {
        this.plugin = plugin;
        String usedKey = plugin.getName() + ":" + folder + "/" + name;

        if (files.containsKey(usedKey)) {
            file = files.get(usedKey).file;
        } else {
            // The subfolder under the data folder is created only when this key is first seen,
            // before the default copy and any later save.
            File folderFile = new File(plugin.getDataFolder() + "/" + folder);
            if (!folderFile.exists()) {
                folderFile.mkdirs();
            }
            file = new File(folderFile, name);
            files.put(usedKey, this);
        }
        reloadConfig();
    }

    public boolean exists() {
        return this.getFile().exists();
    }

    public boolean delete() {
        return this.getFile().delete();
    }

    /**
     * The bundled default is copied before loading, so a fresh install loads its content instead
     * of an empty config. Reloading drops any values set but not yet saved.
     */
    public void reloadConfig() {
        saveDefaultConfig();
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Writes the in-memory config, including every value changed through set, over the file.
     */
    public void saveConfig() {
        try {
            getConfig().save(file);
        } catch (IOException ex) {
        }
    }

    public void saveDefault() {
        // With copyDefaults on, defaults held by the config are written out as real values on the
        // following save.
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    public void saveDefaultConfig() {
        if (!file.exists()) {
            // Only the bare file name is looked up, so the bundled resource must sit
            // at the jar root under that name, whatever folder this file lives in.
            try (InputStream in = this.plugin.getResource(file.getName())) {
                if (in != null) {
                    // getAbsoluteFile is needed because a relative File can have a null parent.
                    file.getAbsoluteFile().getParentFile().mkdirs();
                    Files.copy(in, file.toPath());
                }
            } catch (IOException ex) {
            }
        }
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return config.getConfigurationSection(path);
    }

    public void set(String path, Object obj) {
        config.set(path, obj);
    }

    public boolean isSet(String path) {
        return config.isSet(path);
    }

    public Object get(String path) {
        return config.get(path);
    }

    /**
     * A missing path also counts as null, since get returns null for absent keys that have no
     * default.
     */
    public boolean isNull(String path) {
        return get(path) == null;
    }

    public String getString(String path) {
        return config.getString(path);
    }

    public boolean isString(String path) {
        return config.isString(path);
    }

    public Boolean getBoolean(String path) {
        return config.getBoolean(path);
    }

    public int getInt(String path) {
        return config.getInt(path);
    }

    public double getDouble(String path) {
        return config.getDouble(path);
    }

    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    public ItemStack getItemStack(String path) {
        return config.getItemStack(path);
    }

    /**
     * Picks a reader by the requested type, turns a missing key into an error, and rewraps every
     * exception with the key name. For example, an enum class with the stored value "FAST" goes
     * through Enum.valueOf. A value that matches no constant fails as "Unable to read property
     * "key": ..." .
     */
    public <T> T readSafe(String key, Class<T> cast) {
        try {
            if(isNull(key)) { throw new IllegalStateException("Field is missing"); }
            if(Enum.class.isAssignableFrom(cast)) {
                String value = getString(key);
                return (T) Enum.valueOf((Class<Enum>) cast, value);
            }

            // Both array and List requests read a YAML string list.
            if(cast == String[].class) {
                return (T) getStringList(key).toArray(new String[0]);
            }

            if(cast == List.class) {
                return (T) getStringList(key);
            }

            if(cast == ItemStack.class) {
                return (T) getItemStack(key);
            }

            if(cast == Double.class) {
                return (T) Double.valueOf(getDouble(key));
            }

            if(cast == Boolean.class) {
                return (T) getBoolean(key);
            }

            // Any other type, Integer included, falls back to the raw value under an unchecked
            // cast. A type mismatch therefore shows up only where the caller uses the result,
            // outside this wrapping.
            return (T) get(key);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read property \"" + key + "\": " + e.getMessage());
        }

    }

}
