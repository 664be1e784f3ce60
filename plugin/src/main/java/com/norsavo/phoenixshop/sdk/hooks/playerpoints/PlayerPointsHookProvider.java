/*
 * Registers PlayerPoints as an optional dependency, with a description for users, and creates
 * PlayerPointsHook instances bound to this provider.
 */
package com.norsavo.phoenixshop.sdk.hooks.playerpoints;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

/**
 * Support for points as a currency in the plugin.
 */
public class PlayerPointsHookProvider extends PluginHookProvider {
    public PlayerPointsHookProvider() {
        super("PlayerPoints");
        setDescription("If you want to use points as a currency in this plugin install it.");
        setUrl("https://www.spigotmc.org/resources/playerpoints.80745/");
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        var hook = new PlayerPointsHook();
        // Binding the provider here lets the hook's getProvider cast back to
        // PlayerPointsHookProvider.
        hook.unsafe().setProvider(this);
        return hook;
    }
}
