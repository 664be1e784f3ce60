/*
 * Supplies the HeadDB head hook under the plugin name HeadDB, marked silent and compatible
 * unconditionally, and builds a new HeadDBProvider tied back to this provider on each createHook
 * call.
 */
package com.norsavo.phoenixshop.sdk.hooks.headdb;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class HeadDBHookProvider extends PluginHookProvider {
    public HeadDBHookProvider() {
        super("HeadDB");
        setSilent(true);
    }
    
    @Override
    public boolean isCompatible() {
        return true;
    }
    
    @Override
    public ServerHook createHook() {
        HeadDBProvider hook = new HeadDBProvider();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
