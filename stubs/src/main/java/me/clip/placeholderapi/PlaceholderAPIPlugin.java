// Stand-in for the PlaceholderAPI plug-in: holds the registered placeholder expansions.
package me.clip.placeholderapi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    private static PlaceholderAPIPlugin instance;
    private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();

    /** The enabled plug-in, or null while PlaceholderAPI is not enabled. */
    public static PlaceholderAPIPlugin instance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
        expansions.clear();
    }

    /** Refuses a second expansion under an identifier already taken. */
    public synchronized boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
    }

    public synchronized boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(), expansion);
    }

    synchronized Collection<PlaceholderExpansion> expansions() {
        return new ArrayList<>(expansions.values());
    }
}
