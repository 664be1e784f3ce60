/*
 * Registers the EcoEnchants integration with its plugin name, description and resource page,
 * always reports itself compatible, and createHook returns a fresh EcoEnchantsHook whose provider
 * is set to this instance.
 */
package com.norsavo.phoenixshop.sdk.hooks.ecoenchants;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class EcoEnchantsHookProvider extends PluginHookProvider {
    public EcoEnchantsHookProvider() {
        super("EcoEnchants");
        setDescription("If you want to use EcoEnchants enchantments in this plugin install it.");
        setUrl("https://www.spigotmc.org/resources/ecoenchants.79573/");
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        EcoEnchantsHook hook = new EcoEnchantsHook();
        hook.unsafe().setProvider(this);
        return hook;
    }
}
