/*
 * Supplies the item hook for the plugin named "PhoenixCrates". It reports itself compatible in
 * every case and is set silent when constructed. Each createHook call builds a new
 * PhoenixCratesItems and links it back to this provider before returning it.
 */
package com.norsavo.phoenixshop.hooks.phoenixcrates;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

/**
 * Provides the item hook for PhoenixCrates keys and crates.
 */
public class PhoenixCratesHookProvider extends PluginHookProvider {

    public PhoenixCratesHookProvider() {
        super("PhoenixCrates");
        setSilent(true);
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        PhoenixCratesItems hook = new PhoenixCratesItems();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
