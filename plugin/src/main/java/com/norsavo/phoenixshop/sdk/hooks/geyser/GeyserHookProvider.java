/*
 * Registers the Geyser hook under the plugin name Geyser-Spigot, marked silent, with a description
 * telling owners to install it for native Bedrock forms.
 */
package com.norsavo.phoenixshop.sdk.hooks.geyser;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class GeyserHookProvider extends PluginHookProvider {
    public GeyserHookProvider() {
        super("Geyser-Spigot");
        setSilent(true);
        setDescription("If you want Bedrock players to get native forms in this plugin install it.");
        setUrl("https://geysermc.org/download/");
    }
    
    @Override
    public boolean isCompatible() {
        return true;
    }
    
    @Override
    public ServerHook createHook() {
        GeyserHook hook = new GeyserHook();
        // Links the new hook back to this provider before returning it.
        hook.unsafe().setProvider(this);
        return hook;
    }
}
