/*
 * Bridges to the Floodgate API, keyed by player UUID, to detect Bedrock players, read their input
 * mode and send them native forms. Each call fetches FloodgateApi.getInstance() anew, and the
 * lifecycle methods are empty.
 */
package com.norsavo.phoenixshop.sdk.hooks.floodgate;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class FloodgateHook extends ServerHook {
	protected FloodgateHook() {
	}
	
	@Override
	public void init() {
	}
	
	@Override
	public void load() {
	}
	
	@Override
	public void unload() {
	}
	
	@Override
	public void reload() {
		unload();
		load();
	}
	
	public boolean isBedrockPlayer(Player player) {
		return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
	}
	
	public String getInputMode(Player player) {
		FloodgatePlayer floodgatePlayer = FloodgateApi.getInstance().getPlayer(player.getUniqueId());
		// A player the API does not know gives "UNKNOWN" instead of null. Otherwise the result is
		// the input mode's enum name.
		return floodgatePlayer == null ? "UNKNOWN" : floodgatePlayer.getInputMode().name();
	}
	
	public boolean sendForm(Player player, Form form) {
		return FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
	}
}
