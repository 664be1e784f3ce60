// Stand-in for Citizens' NPCDataStore (net.citizensnpcs.api.npc.NPCDataStore): where NPCs are kept.
package net.citizensnpcs.api.npc;

public interface NPCDataStore {
    void store(NPC npc);

    void remove(NPC npc);

    int createUniqueNPCId();
}
