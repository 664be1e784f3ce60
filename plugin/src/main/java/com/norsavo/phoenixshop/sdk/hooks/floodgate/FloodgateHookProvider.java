/*
 * Hook provider for the plugin name "floodgate", kept lowercase as given. It is marked silent, has
 * a description about Bedrock forms and a link, always reports itself compatible and builds a
 * FloodgateHook.
 */
package com.norsavo.phoenixshop.sdk.hooks.floodgate;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class FloodgateHookProvider extends PluginHookProvider {
	public FloodgateHookProvider() {
		super("floodgate");
		setSilent(true);
		setDescription("If you want Bedrock players to get native forms in this plugin install it.");
		setUrl("https://geysermc.org/wiki/floodgate/");
	}
	
	@Override
	public boolean isCompatible() {
		return true;
	}
	
	@Override
	public ServerHook createHook() {
		FloodgateHook hook = new FloodgateHook();
		hook.unsafe().setProvider(this);
		return hook;
	}
}
