/*
 * Wraps the NPC library's API to create, remove, reskin and move NPCs. Each method fetches the
 * plugin singleton through FancyNpcsPlugin.get() rather than holding a reference. Each change to
 * an NPC's data is followed by a broadcast call (updateForAll, moveForAll, removeForAll) so the
 * change is pushed to all players.
 */
package com.norsavo.phoenixshop.sdk.hooks.fancynpcs;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import de.oliver.fancynpcs.api.FancyNpcsPlugin;
import de.oliver.fancynpcs.api.Npc;
import de.oliver.fancynpcs.api.NpcData;
import de.oliver.fancynpcs.api.skins.SkinData;

import java.util.UUID;

import org.bukkit.Location;

public class FancyNPCsHook extends ServerHook {
	protected FancyNPCsHook() {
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
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	public boolean isReady() {
		return FancyNpcsPlugin.get().getNpcManager().isLoaded();
	}
	
	public Npc createNpc(String name, UUID creator, Location location, String skin, boolean saveToFile) {
		NpcData data = new NpcData(name, creator, location);
		// A null or empty skin leaves the data's default skin untouched.
		if (skin != null && !skin.isEmpty()) {
			data.setSkin(skin);
		}
		// The Npc is built from the data, registered with the manager, given its save flag, then
		// created and spawned for every player before it is returned.
		Npc npc = FancyNpcsPlugin.get().getNpcAdapter().apply(data);
		FancyNpcsPlugin.get().getNpcManager().registerNpc(npc);
		npc.setSaveToFile(saveToFile);
		npc.create();
		npc.spawnForAll();
		return npc;
	}
	
	public void removeNpc(Npc npc) {
		FancyNpcsPlugin.get().getNpcManager().removeNpc(npc);
		npc.removeForAll();
	}
	
	public void setSkin(Npc npc, String skin) {
		npc.getData().setSkin(skin);
		npc.updateForAll();
	}
	
	public void setSkinData(Npc npc, String textureValue, String textureSignature) {
		// Builds the skin from a raw texture value and signature, with a null first argument and
		// the AUTO variant.
		npc.getData().setSkinData(new SkinData(null, SkinData.SkinVariant.AUTO, textureValue, textureSignature));
		npc.updateForAll();
	}
	
	public void teleport(Npc npc, Location location) {
		npc.getData().setLocation(location);
		npc.moveForAll();
	}
}
