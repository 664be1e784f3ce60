// Stand-in for Citizens' static API (net.citizensnpcs.api.CitizensAPI).
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCDataStore;
import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {
    private CitizensAPI() {
    }

    /** A registry of its own, kept apart from the saved NPCs, storing into {@code store}. */
    public static NPCRegistry createAnonymousNPCRegistry(NPCDataStore store) {
        return new NPCRegistry(store);
    }
}
