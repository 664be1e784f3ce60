/*
 * Hook provider for the "FancyNpcs" plugin name; it builds a FancyNPCsHook, carries a description
 * and a download link, and reports itself compatible without a check.
 */
package com.norsavo.phoenixshop.sdk.hooks.fancynpcs;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class FancyNPCsHookProvider extends PluginHookProvider {
	public FancyNPCsHookProvider() {
		super("FancyNpcs");
		setDescription("If you want to use FancyNpcs in this plugin install it.");
		setUrl("https://modrinth.com/plugin/fancynpcs");
	}
	
	@Override
	public boolean isCompatible() {
		return true;
	}
	
	@Override
	public ServerHook createHook() {
		FancyNPCsHook hook = new FancyNPCsHook();
		// Attaches this provider to the new hook before returning it.
		hook.unsafe().setProvider(this);
		return hook;
	}
}
