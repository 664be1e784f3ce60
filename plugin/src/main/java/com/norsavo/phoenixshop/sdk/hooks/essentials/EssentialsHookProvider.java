/*
 * Describes the Essentials integration under the plugin name "Essentials". It builds
 * EssentialsHook instances that are linked back to this provider.
 */
package com.norsavo.phoenixshop.sdk.hooks.essentials;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class EssentialsHookProvider extends PluginHookProvider {
    public EssentialsHookProvider() {
        super("Essentials");
        setDescription("If you want vanished staff to be auto-unvanished when they start a duel, install it.");
        setUrl("https://essentialsx.net/");
    }

    @Override
    public boolean isCompatible() {
        // Reported compatible unconditionally, with no version check.
        return true;
    }

    @Override
    public ServerHook createHook() {
        EssentialsHook hook = new EssentialsHook();
        // Linking the hook to its provider lets EssentialsHook.getProvider cast it back.
        hook.unsafe().setProvider(this);
        return hook;
    }
}
