/*
 * Gives access to the owning plugin, the set of hook providers, and a provider lookup by class.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.hooks;

import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;

import java.util.Set;

public interface HookRegistry {

    Plugin getPlugin();

    Set<? extends HookProvider> getProviders();

    <P extends HookProvider> P getProvider(Class<P> providerClass);
}
