/*
 * Builds the hook for the nexo item namespace. It reports itself available and enabled when either
 * Nexo or CorruptedResourcePack is installed or enabled, and it always reports itself compatible.
 * Each hook it creates is linked back to this provider before it is returned.
 */
package com.norsavo.phoenixshop.sdk.hooks.nexo;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import org.bukkit.Bukkit;

/**
 * Provider for the Nexo custom-item integration. Also counts as available and
 * enabled when only CorruptedResourcePack is installed.
 */
public class NexoHookProvider extends PluginHookProvider {

    public NexoHookProvider() {
        super(NexoProvider.NEXO);
        setSilent(true);
    }

    @Override
    public boolean isAvailable() {
        // Bukkit's getPlugin also finds plugins that are loaded but disabled, so this check is
        // looser than the enabled check below.
        return super.isAvailable() || Bukkit.getPluginManager().getPlugin(NexoProvider.RESOURCE_PACK) != null;
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() || Bukkit.getPluginManager().isPluginEnabled(NexoProvider.RESOURCE_PACK);
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        NexoProvider hook = new NexoProvider();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
