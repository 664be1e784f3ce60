package com.norsavo.phoenixshop.sdk.hooks.phoenixcurrencies;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

/**
 * Support for PhoenixCurrencies currencies in the plugin.
 */
public class PhoenixCurrenciesHookProvider extends PluginHookProvider {
    public PhoenixCurrenciesHookProvider() {
        super("PhoenixCurrencies");
        setDescription("If you want to use PhoenixCurrencies currencies in this plugin install it.");
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        var hook = new PhoenixCurrenciesHook();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
