/*
 * Supplies the ItemsAdder hook under the plugin name ItemsAdder, marked silent and compatible
 * unconditionally, and builds a new ItemsAdderProvider bound to this provider on each createHook
 * call.
 */
package com.norsavo.phoenixshop.sdk.hooks.itemsadder;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class ItemsAdderHookProvider extends PluginHookProvider {
    public ItemsAdderHookProvider() {
        super("ItemsAdder");
        setSilent(true);
    }
    
    @Override
    public boolean isCompatible() {
        return true;
    }
    
    @Override
    public ServerHook createHook() {
        ItemsAdderProvider hook = new ItemsAdderProvider();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
