// Stand-in for Citizens' MemoryNPCDataStore (net.citizensnpcs.api.npc.MemoryNPCDataStore): NPCs kept
// in memory only.
package net.citizensnpcs.api.npc;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryNPCDataStore implements NPCDataStore {
    private final Map<Integer, NPC> npcs = new LinkedHashMap<>();
    private int lastId;

    @Override
    public void store(NPC npc) {
        npcs.put(npc.getId(), npc);
    }

    @Override
    public void remove(NPC npc) {
        npcs.remove(npc.getId());
    }

    @Override
    public int createUniqueNPCId() {
        return ++lastId;
    }
}
