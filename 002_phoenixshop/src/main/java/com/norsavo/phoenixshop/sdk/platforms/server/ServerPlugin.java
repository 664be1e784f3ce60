/*
 * Wraps a Bukkit JavaPlugin as the SDK's Plugin and builds one of each server component (logger,
 * configuration, scheduler, registries, commands, translations, event bus, description), handing
 * each this instance. The final lifecycle methods init, load, unload and reload drive the addon,
 * hook and extension registries and the command manager in a fixed order, then call the matching
 * abstract hook so subclasses add their own steps. Init and load stop early once the wrapped
 * plugin reports itself disabled. The log archive lives for the whole time the plugin is loaded
 * and is released only when unload finds the plugin disabled.
 */
package com.norsavo.phoenixshop.sdk.platforms.server;

import com.norsavo.phoenixshop.sdk.api.locales.Locale;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;
import com.norsavo.phoenixshop.sdk.core.Core;
import com.norsavo.phoenixshop.sdk.core.locales.providers.PluginTranslationsProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommandManager;
import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerLogArchive;
import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerLogger;
import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerPluginDescription;
import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerScheduler;
import com.norsavo.phoenixshop.sdk.platforms.server.configuration.ServerConfigurationProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.eventbus.ServerEventBus;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerAddonRegistry;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerExtensionRegistry;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerHookRegistry;
import com.norsavo.phoenixshop.sdk.utilities.Cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

import lombok.AccessLevel;
import lombok.Getter;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * A wrapper's implementation of {@link Plugin} for server platforms.
 * Specific server implementations should extend this class to provide platform-specific functionality.
 *
 */
@Getter
public abstract class ServerPlugin implements Plugin {

    /**
     * The original {@link JavaPlugin} instance.
     * @deprecated Do not use unless truly required.
     */
    @Deprecated
    protected final JavaPlugin original;
    protected final ServerLogger logger;
    protected final ServerConfigurationProvider configurationProvider;
    protected final ServerScheduler scheduler;
    protected final ServerAddonRegistry addonRegistry;
    protected final ServerExtensionRegistry extensionRegistry;
    protected final ServerHookRegistry hookRegistry;
    protected final ServerCommandManager commandManager;
    /**
     * The only component field that is not final; init re-initializes it to English on every call.
     */
    protected PluginTranslationsProvider translationsProvider;
    protected final ServerEventBus eventBus;
    protected final ServerPluginDescription description;

    /**
     * Not exposed by the class-level getter; it is null if attaching failed or after unload has
     * detached it.
     */
    @Getter(AccessLevel.NONE)
    private ServerLogArchive logArchive;

    /**
     * Components are built in this order and each receives this instance, so a component
     * constructor can see only the fields assigned above it.
     */
    public ServerPlugin(JavaPlugin plugin) throws Exception {
        original = plugin;
        logArchive = attachLogArchive(plugin);
        logger = new ServerLogger(this);
        configurationProvider = new ServerConfigurationProvider(this);
        scheduler = new ServerScheduler(this);
        addonRegistry = new ServerAddonRegistry(this);
        hookRegistry = new ServerHookRegistry(this);
        extensionRegistry = new ServerExtensionRegistry(this);
        commandManager = new ServerCommandManager(this);
        translationsProvider = new PluginTranslationsProvider(this, Locale.ENGLISH);
        eventBus = new ServerEventBus(this);
        description = new ServerPluginDescription(this);
    }

    /**
     * Any Exception or LinkageError is swallowed and null is returned, so construction continues
     * without an archive; the warning goes through the raw Bukkit logger because ServerLogger does
     * not exist yet.
     */
    private static ServerLogArchive attachLogArchive(JavaPlugin plugin) {
        try {
            return ServerLogArchive.attach(plugin);
        } catch (Exception | LinkageError ex) {
            // If the support log cannot be set up, keep the plugin running without it.
            // Worst case: no support log file for this plugin.
            plugin.getLogger().log(Level.WARNING, "Could not start the support log", ex);
            return null;
        }
    }

    /**
     * Turn this off in your {@link ServerPlugin} implementation if
     * your plugin does not use addons or a {@link ServerAddonRegistry}.
     */
    protected boolean usesAddons() {
        // Only init consults this; load, unload and reload still call the addon registry when it
        // is off.
        return true;
    }

    public boolean isFoliaSupported() {
        // Reads the boolean key folia-supported from the bundled plugin.yml through Cache under a
        // fixed key; a missing resource, a missing key or an IOException all give false, and the
        // cast requires the stored value to be a Boolean.
        return (Boolean) Cache.fetch("folia-supported", () -> {
            // Try-with-resources closes the resource stream on every path, including the early
            // return.
            try(InputStream in = getResource("plugin.yml")) {
                if(in == null) return false;

                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(in));
                return yaml.getBoolean("folia-supported", false);
            } catch(IOException e) {
                getLogger().error("Error while fetching folia-supported property from plugin.yml ", e);
                return false;
            }
        });
    }

    @Override
    public String getName() {
        return original.getName();
    }

    @Override
    public File getDataFolder() {
        return original.getDataFolder();
    }

    @Override
    public InputStream getResource(String resourceName) {
        return original.getResource(resourceName);
    }

    /**
     * Steps run as translations reset, Core setup, addon initialization, onInit, then commands and
     * hooks; if onInit disables the plugin, commandManager.init and registerHooks are skipped.
     */
    @Override
    public final void init() throws Exception {
        /*
         * Important to reset the translations provider, otherwise reloading will not refresh translations
         */
        this.translationsProvider.initialize(Locale.ENGLISH);

        Core.initialize(this);

        if(this.addonRegistry != null && usesAddons()) {
            this.addonRegistry.initializeAddons();
        }

        onInit();

        if(!this.original.isEnabled()) {
            return;
        }

        if (this.commandManager != null) {
            this.commandManager.init();
        }

        if(this.hookRegistry != null) {
            this.hookRegistry.registerHooks();
        }
    }

    @Override
    public final void load() throws Exception {
        // onLoad runs before the enabled check, so the subclass can still stop the registries and
        // commands from loading by disabling the plugin.
        onLoad();

        if(!this.original.isEnabled()) {
            return;
        }

        if(this.addonRegistry != null) {
            this.addonRegistry.loadAddons();
        }

        if(this.hookRegistry != null) {
            this.hookRegistry.loadHooks();
        }

        if(this.extensionRegistry != null) {
            this.extensionRegistry.loadExtensions();
        }

        if (this.commandManager != null) {
            this.commandManager.load();
        }
    }

    @Override
    public final void unload() throws Exception {
        // Teardown runs roughly in reverse of load, with commands first, and onUnload runs last
        // after every registry is down.
        try {
            if (this.commandManager != null) {
                this.commandManager.unload();
            }

            if(this.addonRegistry != null) {
                this.addonRegistry.disableAddons();
            }

            if(this.hookRegistry != null) {
                this.hookRegistry.unloadHooks();
            }

            if(this.extensionRegistry != null) {
                this.extensionRegistry.unloadExtensions();
            }

            onUnload();
        } finally {
            /*
             * Detach the log archive once the plugin is actually gone, not just unloaded.
             */
            if (this.logArchive != null && !this.original.isEnabled()) {
                this.logArchive.detach();
                this.logArchive = null;
            }
        }
    }

    @Override
    public void reload() throws Exception {
        if(this.addonRegistry != null) {
            this.addonRegistry.disableAddons();
        }

        if(this.hookRegistry != null) {
            this.hookRegistry.unloadHooks();
        }

        if(this.extensionRegistry != null) {
            this.extensionRegistry.unloadExtensions();
        }

        if(this.addonRegistry != null) {
            this.addonRegistry.loadAddons();
        }

        if(this.hookRegistry != null) {
            this.hookRegistry.loadHooks();
        }

        if(this.extensionRegistry != null) {
            this.extensionRegistry.loadExtensions();
        }

        if (this.commandManager != null) {
            this.commandManager.reload();
        }

        onReload();
    }

    /**
     * The lifecycle methods are final, so these four abstract hooks are where a subclass adds its
     * own behaviour.
     */
    public abstract void onInit() throws Exception;
    public abstract void onLoad() throws Exception;
    public abstract void onUnload() throws Exception;
    public abstract void onReload() throws Exception;

    @Override
    @Deprecated
    public boolean isEnabled() {
        // Reports the wrapped JavaPlugin's own enabled flag, the same flag the lifecycle methods
        // check.
        return this.original.isEnabled();
    }

    // TODO: Remove
    @Deprecated
    public abstract boolean isDebugEnabled();

    @NotNull
    @Override
    public ServerCommandManager getCommandManager() {
        return commandManager;
    }


}
