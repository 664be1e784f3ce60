/*
 * Central access point of the plugin, which extends LifecycleObject. It exposes the platform,
 * logger, scheduler, event bus, command manager, the addon, extension and hook registries,
 * translations, configuration, metadata, the data folder and resources.
 */
package com.norsavo.phoenixshop.sdk.api.plugin;

import com.norsavo.phoenixshop.sdk.api.Platform;
import com.norsavo.phoenixshop.sdk.api.config.ConfigurationProvider;
import com.norsavo.phoenixshop.sdk.api.config.PluginConfiguration;
import com.norsavo.phoenixshop.sdk.api.internal.LifecycleObject;
import com.norsavo.phoenixshop.sdk.api.locales.providers.TranslationsProvider;
import com.norsavo.phoenixshop.sdk.api.logger.Logger;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.AddonRegistry;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.CommandManager;
import com.norsavo.phoenixshop.sdk.api.plugin.eventbus.EventBus;
import com.norsavo.phoenixshop.sdk.api.plugin.extensions.ExtensionRegistry;
import com.norsavo.phoenixshop.sdk.api.plugin.hooks.HookRegistry;
import com.norsavo.phoenixshop.sdk.api.scheduler.Scheduler;

import java.io.File;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public interface Plugin extends LifecycleObject {
    Platform getPlatform();
    Logger getLogger();
    Scheduler getScheduler();

    @NotNull EventBus getEventBus();
    @NotNull CommandManager getCommandManager();

    @NotNull AddonRegistry getAddonRegistry();
    @NotNull ExtensionRegistry getExtensionRegistry();
    @NotNull HookRegistry getHookRegistry();

    @NotNull TranslationsProvider getTranslationsProvider();

    ConfigurationProvider getConfigurationProvider();

    String getName();
    PluginDescription getDescription();

    File getDataFolder();
    /**
     * Addon.getResource resolves its own resources separately, through the addon's class loader,
     * rather than through this method.
     */
    InputStream getResource(String path);

    boolean isEnabled();

    PluginConfiguration getConfiguration();
}
