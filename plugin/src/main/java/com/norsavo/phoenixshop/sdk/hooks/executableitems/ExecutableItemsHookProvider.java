/*
 * Hook provider for the "ExecutableItems" plugin name; it is marked silent and always reports
 * itself compatible.
 */
package com.norsavo.phoenixshop.sdk.hooks.executableitems;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class ExecutableItemsHookProvider extends PluginHookProvider {
	public ExecutableItemsHookProvider() {
		super("ExecutableItems");
		setSilent(true);
	}
	
	@Override
	public boolean isCompatible() {
		return true;
	}
	
	@Override
	public ServerHook createHook() {
		ExecutableItemsProvider hook = new ExecutableItemsProvider();
		// Attaches this provider to the new hook before returning it.
		hook.unsafe().setProvider(this);
		return hook;
	}
}
