/*
 * Registers Vault as an optional dependency for economy support and creates VaultHook instances
 * bound to this provider.
 */
package com.norsavo.phoenixshop.sdk.hooks.vault;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class VaultHookProvider extends PluginHookProvider {
    public VaultHookProvider() {
        super("Vault");
        setDescription("If you want to use economy in this plugin install it.");
        setUrl("https://www.spigotmc.org/resources/vault.34315/");
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        var hook = new VaultHook();
        // Binding the provider here lets VaultHook.getProvider cast back to VaultHookProvider.
        hook.unsafe().setProvider(this);
        return hook;
    }
}
