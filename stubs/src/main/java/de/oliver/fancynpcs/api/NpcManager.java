// Stand-in for FancyNpcs' NPC manager (de.oliver.fancynpcs.api.NpcManager): the registered NPCs.
package de.oliver.fancynpcs.api;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class NpcManager {
    private final Map<String, Npc> npcs = new LinkedHashMap<>();
    /** True once the NPCs are loaded, at enable. */
    @Getter
    @Setter
    private boolean loaded;

    public synchronized void registerNpc(Npc npc) {
        npcs.put(npc.getData().getId(), npc);
    }

    public synchronized void removeNpc(Npc npc) {
        npcs.remove(npc.getData().getId());
    }
}
