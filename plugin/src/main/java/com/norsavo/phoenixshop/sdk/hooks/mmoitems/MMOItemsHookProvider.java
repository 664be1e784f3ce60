/*
 * Supplies the MMOItems hook under the plugin name MMOItems, marked silent and compatible
 * unconditionally, and builds a new MMOItemsProvider bound to this provider on each createHook
 * call.
 */
package com.norsavo.phoenixshop.sdk.hooks.mmoitems;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class MMOItemsHookProvider extends PluginHookProvider {
    public MMOItemsHookProvider() {
        super("MMOItems");
        setSilent(true);
    }
    
    @Override
    public boolean isCompatible() {
        return true;
    }
    
    @Override
    public ServerHook createHook() {
        MMOItemsProvider hook = new MMOItemsProvider();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
