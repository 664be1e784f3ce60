/*
 * Registers the hook under the name BetterModel with silent mode set, reports itself compatible
 * unconditionally, and builds a BetterModelProvider linked back to this provider.
 */
package com.norsavo.phoenixshop.sdk.hooks.bettermodel;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class BetterModelHookProvider extends PluginHookProvider {

    public BetterModelHookProvider() {
        super("BetterModel");
        setSilent(true);
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        BetterModelProvider hook = new BetterModelProvider();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
