/*
 * Hook provider for the "ExecutableBlocks" plugin name; it is marked silent and reports itself
 * compatible without any check.
 */
package com.norsavo.phoenixshop.sdk.hooks.executableblocks;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class ExecutableBlocksHookProvider extends PluginHookProvider {
	public ExecutableBlocksHookProvider() {
		super("ExecutableBlocks");
		setSilent(true);
	}
	
	@Override
	public boolean isCompatible() {
		return true;
	}
	
	@Override
	public ServerHook createHook() {
		ExecutableBlocksProvider hook = new ExecutableBlocksProvider();
		// Attaches this provider to the new hook before returning it.
		hook.unsafe().setProvider(this);
		return hook;
	}
}
