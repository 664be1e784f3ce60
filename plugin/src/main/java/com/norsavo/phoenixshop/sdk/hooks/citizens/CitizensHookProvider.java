/*
 * Declares the Citizens integration under that plugin name with a description and a resource page,
 * always reports itself compatible, and createHook builds a new CitizensHook whose provider is set
 * back to this instance.
 */
package com.norsavo.phoenixshop.sdk.hooks.citizens;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class CitizensHookProvider extends PluginHookProvider {
    public CitizensHookProvider() {
        super("Citizens");
        setDescription("If you want to support player npc type in this plugin install it.");
        setUrl("https://www.spigotmc.org/resources/citizens.13811/");
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        CitizensHook hook = new CitizensHook();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
