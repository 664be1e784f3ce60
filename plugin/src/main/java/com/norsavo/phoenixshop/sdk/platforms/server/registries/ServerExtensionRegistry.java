/*
 * Tracks plugin extensions by concrete class and by name and drives their lifecycle: register,
 * then load (init, load, mark enabled), later unload and unregister. Load and unload first require
 * the extension to be registered here, then return early when it is already in the target state,
 * so repeated calls have no effect. Errors thrown during load or unload are logged, not
 * propagated.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.registries;

import com.norsavo.phoenixshop.sdk.api.plugin.extensions.Extension;
import com.norsavo.phoenixshop.sdk.api.plugin.extensions.ExtensionRegistry;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;

/**
 * Lombok generates a getter for each field, so callers can reach the plugin and both maps.
 */
@Getter
public class ServerExtensionRegistry implements ExtensionRegistry {

    private final ServerPlugin plugin;
    private final Map<Class<? extends Extension>, Extension> registeredExtensions = new ConcurrentHashMap<>();
    private final Map<String, Extension> extensionsLookupMap = new HashMap<>();

    public ServerExtensionRegistry(ServerPlugin plugin) {
        this.plugin = plugin;
    }

    public void registerExtensions(Extension... extensions) {
        for (Extension extension : extensions) {
            registerExtension(extension);
        }
    }

    @Override
    public boolean registerExtension(Extension extension) {
        // The duplicate check is by exact class; a second instance of an already registered class
        // makes Validate throw IllegalArgumentException.
        Validate.isTrue(getExtension(extension.getClass()) == null, "Extension already registered");
        registeredExtensions.put(extension.getClass(), extension);
        extensionsLookupMap.put(extension.getName(), extension);
        return true;
    }

    public void loadExtensions() {
        for (Extension extension : registeredExtensions.values()) {
            loadExtension(extension);
        }
    }

    public void unloadExtensions() {
        for (Extension extension : registeredExtensions.values()) {
            unloadExtension(extension);
        }
    }

    public void unregisterExtensions() throws IOException {
        // Iterating the ConcurrentHashMap view while unregisterExtension removes entries from it
        // does not throw ConcurrentModificationException.
        for (Extension extension : registeredExtensions.values()) {
            unregisterExtension(extension);
        }
    }

    @Override
    public void loadExtension(Extension extension) {
        Validate.isTrue(getExtension(extension.getClass()) != null, "Extension not registered on this registry");
        if (extension.isEnabled()) return;
        Bukkit.getConsoleSender().sendMessage("Enabling extension " + extension.getName());
        try {
            // The enabled flag is set only after both init and load return, so an extension that
            // throws stays disabled.
            extension.init();
            extension.load();
            extension.unsafe().setEnabled(true);
        } catch (Exception e) {
            plugin.getLogger().error("Error loading extension", e);
            unloadExtension(extension);
        }
    }

    @Override
    public void unloadExtension(Extension extension) {
        Validate.isTrue(getExtension(extension.getClass()) != null, "Extension not registered on this registry");
        if (!extension.isEnabled()) return;
        Bukkit.getConsoleSender().sendMessage("Disabling extension " + extension.getName());
        try {
            extension.unload();
        } catch (Exception e) {
            plugin.getLogger().error("Error unloading extension", e);
        } finally {
            // The flag is cleared even when unload throws, so a later loadExtension is not skipped
            // by its isEnabled check.
            extension.unsafe().setEnabled(false);
        }
    }

    @Override
    public void unregisterExtension(Extension extension) {
        if (extension.isEnabled()) {
            unloadExtension(extension);
        }
        registeredExtensions.remove(extension.getClass());
        // The two-argument remove deletes the name only while it still maps to this instance,
        // leaving another extension registered under that name in place.
        extensionsLookupMap.remove(extension.getName(), extension);
    }

    @Override
    public <T extends Extension> T getExtension(Class<T> extensionClazz) {
        // Lookup matches only the exact registered class; asking by a superclass or interface
        // returns null, and the cast holds because the key is the instance's own class.
        Extension extension = registeredExtensions.get(extensionClazz);
        return extension == null ? null : (T) extension;
    }

    @Override
    public Extension getExtension(String name) {
        return extensionsLookupMap.get(name);
    }

    @Override
    public boolean isExtensionEnabled(String name) {
        Extension extension = getExtension(name);
        // An unknown name yields false rather than throwing.
        return extension != null && extension.isEnabled();
    }
}
