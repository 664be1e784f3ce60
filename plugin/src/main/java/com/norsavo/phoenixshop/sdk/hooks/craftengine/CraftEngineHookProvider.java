/*
 * Supplies the CraftEngine item hook: it registers under the CraftEngine plugin name with the
 * silent flag set, always reports itself compatible, and createHook returns a new
 * CraftEngineProvider linked back to this provider.
 */
package com.norsavo.phoenixshop.sdk.hooks.craftengine;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

/**
 * Provides custom item support for CraftEngine.
 */
public class CraftEngineHookProvider extends PluginHookProvider {

    public CraftEngineHookProvider() {
        super("CraftEngine");
        setSilent(true);
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        CraftEngineProvider hook = new CraftEngineProvider();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
