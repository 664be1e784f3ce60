/*
 * Registers Slimefun as a silent optional dependency and creates SlimefunProvider hooks bound to
 * this provider.
 */
package com.norsavo.phoenixshop.sdk.hooks.slimefun;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class SlimefunHookProvider extends PluginHookProvider {
    public SlimefunHookProvider() {
        super("Slimefun");
        setSilent(true);
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        var hook = new SlimefunProvider();
        // Binding the provider here lets the hook reach this provider through getProvider.
        hook.unsafe().setProvider(this);
        return hook;
    }
}
