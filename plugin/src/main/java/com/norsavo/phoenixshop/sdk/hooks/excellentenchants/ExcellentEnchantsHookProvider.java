/*
 * Declares the hook provider for the "ExcellentEnchants" plugin name, with a description and a
 * download link. isCompatible always returns true, so no version check gates it.
 */
package com.norsavo.phoenixshop.sdk.hooks.excellentenchants;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.PluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class ExcellentEnchantsHookProvider extends PluginHookProvider {
	public ExcellentEnchantsHookProvider() {
		super("ExcellentEnchants");
		setDescription("If you want to use ExcellentEnchants enchantments in this plugin install it.");
		setUrl("https://www.spigotmc.org/resources/excellentenchants-vanilla-like-enchantments.61693/");
	}
	
	@Override
	public boolean isCompatible() {
		return true;
	}
	
	@Override
	public ServerHook createHook() {
		ExcellentEnchantsHook hook = new ExcellentEnchantsHook();
		// Attaches this provider to the new hook before returning it.
		hook.unsafe().setProvider(this);
		return hook;
	}
}
