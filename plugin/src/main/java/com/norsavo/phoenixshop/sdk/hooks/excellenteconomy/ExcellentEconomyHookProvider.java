/*
 * Declares the ExcellentEconomy integration with its plugin name, description and resource page,
 * and reports itself compatible without any check. createHook builds an ExcellentEconomyHook tied
 * back to this provider, which that hook's getProvider later returns as this type.
 */
package com.norsavo.phoenixshop.sdk.hooks.excellenteconomy;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class ExcellentEconomyHookProvider extends PluginHookProvider {
    public ExcellentEconomyHookProvider() {
        super("ExcellentEconomy");
        setDescription("If you want to use ExcellentEconomy currencies in this plugin install it.");
        setUrl("https://www.spigotmc.org/resources/excellenteconomy.118702/");
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        ExcellentEconomyHook hook = new ExcellentEconomyHook();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
