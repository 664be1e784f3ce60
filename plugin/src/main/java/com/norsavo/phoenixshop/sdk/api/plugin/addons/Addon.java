package com.norsavo.phoenixshop.sdk.api.plugin.addons;

import com.norsavo.phoenixshop.sdk.api.internal.LifecycleObject;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;
import com.norsavo.phoenixshop.sdk.api.utilities.Validate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import lombok.Getter;

/**
 * Base class for addons; its state is filled in by the registry through unsafe() rather than a
 * constructor.
 */
public abstract class Addon implements LifecycleObject {
    /**
     * Created once per addon, so every caller gets the same Unsafe instance.
     */
    private final Unsafe unsafe = new Unsafe();

    public Unsafe unsafe() {
        return unsafe;
    }

    /**
     * Implementations report the plugin version this addon requires.
     */
    public abstract String getRequiredPluginVersion();

    @Getter
    private AddonRegistry addonRegistry;
    @Getter
    private Plugin plugin;
    @Getter
    private File file;
    @Getter
    private AddonDescription description;
    private ClassLoader classLoader;
    @Getter
    private boolean enabled;

    /**
     * Gets the data folder for this addon.
     * @return The data folder for this addon.
     */
    public File getDataFolder() {
        // Both fields are set only by Unsafe.initialize, so calling this before then fails
        // validation.
        Validate.notNull(plugin);
        Validate.notNull(description);

        // Every addon shares one "addons" folder and gets a subfolder named after it, for example
        // addons/MyAddon.
        File dataFolder = new File(plugin.getDataFolder(), "addons");
        // Only the parent folder is created here; the addon's own subfolder is returned without
        // being created.
        if (!dataFolder.exists())
            dataFolder.mkdirs();
        return new File(dataFolder, description.getName());
    }

    /**
     * Gets the name of this addon from its description.
     *
     * @return name of this addon
     */
    public String getName() {
        Validate.notNull(description);
        return description.getName();
    }

    /**
     * Gets an embedded resource in this addon. This can be used to find files
     * that are directly inside this addon and not user configurable.
     *
     * @param filename Filename of the resource
     * @return File if found, otherwise null
     */
    public InputStream getResource(String filename) {
        if (filename == null)
            throw new IllegalArgumentException("Filename cannot be null");

        // The class loader must already be set through Unsafe.setClassLoader.
        Validate.notNull(classLoader);
        try {
            URL url = classLoader.getResource(filename);

            if (url == null) {
                return null;
            }

            URLConnection connection = url.openConnection();
            // Disabling caches makes every call open a fresh stream from the addon file.
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Setters for the addon's internal state; initialize must run before getName, getDataFolder or
     * getResource are used.
     */
    public class Unsafe {
        public void initialize(AddonRegistry addonRegistry, Plugin plugin, File file, AddonDescription description) {
            Addon.this.addonRegistry = addonRegistry;
            Addon.this.plugin = plugin;
            Addon.this.file = file;
            Addon.this.description = description;
        }
        public void setEnabled(boolean state) {
            Addon.this.enabled = state;
        }
        public void setClassLoader(ClassLoader classLoader) {
            Addon.this.classLoader = classLoader;
        }
    }
}
