// Stand-in for Citizens' NPCRegistry (net.citizensnpcs.api.npc.NPCRegistry).
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.EntityType;

public class NPCRegistry {
    private final NPCDataStore store;
    private final List<NPC> npcs = new ArrayList<>();

    public NPCRegistry(NPCDataStore store) {
        this.store = store;
    }

    public NPC createNPC(EntityType type, String name) {
        NPC npc = new NPC(store.createUniqueNPCId(), type, name);
        npcs.add(npc);
        store.store(npc);
        return npc;
    }

    /** Removes every NPC of this registry. */
    public void deregisterAll() {
        for (NPC npc : npcs) store.remove(npc);
        npcs.clear();
    }
}
