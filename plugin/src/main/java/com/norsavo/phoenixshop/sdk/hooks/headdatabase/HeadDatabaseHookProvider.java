/*
 * Supplies a hook for the HeadDatabase plugin, marked silent and reported compatible without any
 * check, and builds a new HeadDatabaseProvider bound to this provider on each createHook call.
 */
package com.norsavo.phoenixshop.sdk.hooks.headdatabase;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class HeadDatabaseHookProvider extends PluginHookProvider {
    public HeadDatabaseHookProvider() {
        super("HeadDatabase");
        setSilent(true);
    }
    
    @Override
    public boolean isCompatible() {
        return true;
    }
    
    @Override
    public ServerHook createHook() {
        HeadDatabaseProvider hook = new HeadDatabaseProvider();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
