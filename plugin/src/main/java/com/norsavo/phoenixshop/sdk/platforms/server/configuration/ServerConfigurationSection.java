/*
 * Adapts a Bukkit configuration section to the plugin's ConfigurationSection interface. Reads and
 * writes go straight to the wrapped section, and any nested section that get or getSection return
 * is wrapped again, so callers never receive Bukkit section types.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.configuration;

import com.google.common.collect.Sets;
import com.norsavo.phoenixshop.sdk.api.config.ConfigurationSection;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public class ServerConfigurationSection implements ConfigurationSection {

    private org.bukkit.configuration.ConfigurationSection section;

    public ServerConfigurationSection(org.bukkit.configuration.ConfigurationSection section) {
        this.section = section;
    }

    @Override
    public ServerConfigurationSection getSection(String path) {
        // Returns null, not an empty wrapper, when the path is missing or holds a non-section
        // value, so callers must check for null.
        return Optional.ofNullable(section.getConfigurationSection(path)).map(ServerConfigurationSection::new).orElse(null);
    }

    @Override
    public boolean isSection(String path) {
        return section.get(path) instanceof org.bukkit.configuration.ConfigurationSection;
    }

    @Override
    public void set(String path, Object obj) {
        section.set(path, obj);
    }

    @Override
    public Object get(String path) {
        Object object = section.get(path);

        // Rewraps nested sections. The new wrapper shares the same underlying Bukkit section, so
        // writes through it change this section too.
        if(object instanceof org.bukkit.configuration.ConfigurationSection) {
            return new ServerConfigurationSection((org.bukkit.configuration.ConfigurationSection) object);
        }

        return object;
    }

    @Override
    public boolean isNull(String path) {
        // Goes through get, so a path that holds a nested section counts as not null.
        return get(path) == null;
    }

    @Override
    public String getString(String path) {
        return section.getString(path);
    }

    @Override
    public Boolean getBoolean(String path) {
        // The Bukkit call returns a primitive boolean, so this boxed result is never null.
        return section.getBoolean(path);
    }

    @Override
    public int getInt(String path) {
        return section.getInt(path);
    }

    @Override
    public double getDouble(String path) {
        return section.getDouble(path);
    }

    @Override
    public List<String> getStringList(String path) {
        return section.getStringList(path);
    }

    @Override
    public boolean contains(String path) {
        return section.contains(path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Copies the keys into a new HashSet, so the caller can change the returned set without
        // affecting the section. With deep true, nested paths such as "a.b" are included.
        return Sets.newHashSet(section.getKeys(deep));
    }
}
