/*
 * Creates Citizens NPCs for the plugin in a private anonymous registry held in a static field, so
 * every hook instance and both static createNPC methods share it. load builds the registry over an
 * in-memory data store, unload deregisters all its NPCs and clears the field, and reload runs both
 * in that order. createNPC works only between load and unload, since the registry is null outside
 * that window.
 */
package com.norsavo.phoenixshop.sdk.hooks.citizens;

import com.norsavo.phoenixshop.sdk.compat.Heads;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.MemoryNPCDataStore;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.entity.EntityType;

public class CitizensHook extends ServerHook {
    private static NPCRegistry CITIZENS_REGISTRY;

    protected CitizensHook() {}

    @Override
    public void init() { }

    @Override
    public void load() {
        CITIZENS_REGISTRY = CitizensAPI.createAnonymousNPCRegistry(new MemoryNPCDataStore());
    }

    @Override
    public void unload() {
        if (CITIZENS_REGISTRY != null) {
            CITIZENS_REGISTRY.deregisterAll();
            CITIZENS_REGISTRY = null;
        }
    }

    @Override
    public void reload() {
        unload();
        load();
    }

    public static NPC createNPC(EntityType type, String name) {
        return createNPC(type, name, null);
    }

    /**
     * Creates the NPC and, when a skin is given, stores its id, signature and value as a
     * persistent skin on the skin trait; a null skin adds no trait.
     */
    public static NPC createNPC(EntityType type, String name, CitizensSkin skin) {
        NPC npc = CITIZENS_REGISTRY.createNPC(type, name);

        if (skin != null) {
            SkinTrait trait = npc.getOrAddTrait(SkinTrait.class);
            trait.setSkinPersistent(skin.getUniqueId(), skin.getSignature(), skin.getValue());
        }

        return npc;
    }

    @Getter
    @AllArgsConstructor
    public static class CitizensSkin {
        private final String uniqueId;
        private final String value;
        private final String signature;

        public String extractTextureUrl() {
            return Heads.skinUrl(value);
        }
    }
}
