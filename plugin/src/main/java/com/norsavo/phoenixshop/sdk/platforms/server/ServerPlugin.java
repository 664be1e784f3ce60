/*
 * Adapts a platform JavaPlugin to the SDK's Plugin interface and runs a fixed lifecycle around
 * subclass callbacks. The constructor builds every component against this instance, after first
 * trying to attach a log archive. init prepares translations, Core and addons before calling
 * onInit, then sets up commands and hooks. load calls onLoad and then loads addons, hooks,
 * extensions and commands, while unload tears these down before onUnload. init and load stop right
 * after their subclass callback if the platform plugin is no longer enabled, so a subclass that
 * disables itself there skips the remaining steps.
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
 * Plugin instance for servers.
 */
@Getter
public abstract class ServerPlugin implements Plugin {

    /**
     * The wrapped platform plugin; name, data folder, resources and enabled state are all read
     * through it.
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
    protected PluginTranslationsProvider translationsProvider;
    protected final ServerEventBus eventBus;
    protected final ServerPluginDescription description;
    /**
     * Set to null once detached, so unload detaches it at most once; no getter is generated for
     * it.
     */
    @Getter(AccessLevel.NONE)
    private ServerLogArchive logArchive;

    public ServerPlugin(JavaPlugin plugin) throws Exception {
        this.original = plugin;
        // Holds null when attaching failed, and every later use checks for that before touching
        // it.
        this.logArchive = attachLogArchive(plugin);
        this.logger = new ServerLogger(this);
        this.configurationProvider = new ServerConfigurationProvider(this);
        this.scheduler = new ServerScheduler(this);
        this.addonRegistry = new ServerAddonRegistry(this);
        this.hookRegistry = new ServerHookRegistry(this);
        this.extensionRegistry = new ServerExtensionRegistry(this);
        this.commandManager = new ServerCommandManager(this);
        this.translationsProvider = new PluginTranslationsProvider(this);
        this.eventBus = new ServerEventBus(this);
        this.description = new ServerPluginDescription(this);
    }

    /**
     * Attaches the log-archive handler early in the constructor so that this plugin's log
     * output is captured for the support log. Its trap is deliberately broad: logging must
     * never be able to stop the plugin from loading; the failure is reported through the
     * platform logger instead.
     */
    private static ServerLogArchive attachLogArchive(JavaPlugin plugin) {
        try {
            return ServerLogArchive.attach(plugin);
        } catch (Exception | LinkageError failure) {
            plugin.getLogger().log(Level.WARNING, "Could not start the support log", failure);
            return null;
        }
    }

    /**
     * Whether this plugin uses addons. Defaults to {@code true}; override this if you want
     * to deviate from the default behavior.
     *
     * @return Whether this plugin uses addons.
     */
    protected boolean usesAddons() {
        return true;
    }

    public boolean isFoliaSupported() {
        // The lookup is handed to Cache.fetch under the key folia-supported. A missing plugin.yml,
        // a missing key and an IOException while reading all yield false rather than an error.
        return (boolean) Cache.fetch("folia-supported", () -> {
            try (InputStream in = getResource("plugin.yml")) {
                if (in == null) return false;
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(in));
                return yaml.getBoolean("folia-supported", false);
            } catch (IOException e) {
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

    @Override
    public final void init() throws Exception {
        // English translations and Core are set up before addons and onInit, so both are ready
        // when the subclass callback runs.
        translationsProvider.initialize(Locale.ENGLISH);
        Core.initialize(this);
        // Addons are initialized only when usesAddons returns true, while load and reload call
        // loadAddons without checking that flag.
        if (addonRegistry != null && usesAddons()) {
            addonRegistry.initializeAddons();
        }
        onInit();
        // If onInit left the platform plugin disabled, commands and hooks are not initialized at
        // all.
        if (!original.isEnabled()) return;
        if (this.commandManager != null) {
            this.commandManager.init();
        }
        if (this.hookRegistry != null) {
            this.hookRegistry.registerHooks();
        }
    }

    @Override
    public final void load() throws Exception {
        onLoad();
        // The same early exit as in init: once onLoad disables the platform plugin, no addon,
        // hook, extension or command is loaded.
        if (!original.isEnabled()) return;
        if (this.addonRegistry != null) {
            this.addonRegistry.loadAddons();
        }
        if (this.hookRegistry != null) {
            this.hookRegistry.loadHooks();
        }
        if (this.extensionRegistry != null) {
            this.extensionRegistry.loadExtensions();
        }
        if (this.commandManager != null) {
            this.commandManager.load();
        }
    }

    @Override
    public final void unload() throws Exception {
        // The try/finally makes the archive check run even when a teardown step or onUnload
        // throws, and the exception still propagates afterwards.
        try {
            if (this.commandManager != null) {
                this.commandManager.unload();
            }
            if (this.addonRegistry != null) {
                this.addonRegistry.disableAddons();
            }
            if (this.hookRegistry != null) {
                this.hookRegistry.unloadHooks();
            }
            if (this.extensionRegistry != null) {
                this.extensionRegistry.unloadExtensions();
            }
            onUnload();
        } finally {
            // Detach the log archive only once the platform plugin is actually disabled.
            if (logArchive != null && !original.isEnabled()) {
                logArchive.detach();
                // Clearing the field lets a repeated unload after disabling skip the detach.
                logArchive = null;
            }
        }
    }

    @Override
    public void reload() throws Exception {
        // Reload first disables addons and unloads hooks and extensions, then loads them again in
        // the same order. Commands are reloaded after the registries are back, and onReload runs
        // last, so the subclass sees the fresh state.
        if (this.addonRegistry != null) {
            this.addonRegistry.disableAddons();
        }
        if (this.hookRegistry != null) {
            this.hookRegistry.unloadHooks();
        }
        if (this.extensionRegistry != null) {
            this.extensionRegistry.unloadExtensions();
        }
        if (this.addonRegistry != null) {
            this.addonRegistry.loadAddons();
        }
        if (this.hookRegistry != null) {
            this.hookRegistry.loadHooks();
        }
        if (this.extensionRegistry != null) {
            this.extensionRegistry.loadExtensions();
        }
        if (this.commandManager != null) {
            this.commandManager.reload();
        }
        onReload();
    }

    public abstract void onInit() throws Exception;

    public abstract void onLoad() throws Exception;

    public abstract void onUnload() throws Exception;

    public abstract void onReload() throws Exception;

    @Deprecated
    @Override
    public boolean isEnabled() {
        // Reports the wrapped platform plugin's state; init, load and unload consult original
        // directly rather than this method.
        return original.isEnabled();
    }

    @Deprecated
    public abstract boolean isDebugEnabled();

    @Override
    @NotNull
    public ServerCommandManager getCommandManager() {
        // The field is final and assigned in the constructor, so it is non-null for any instance
        // whose construction completed.
        return commandManager;
    }

}
