// Stand-in for FancyNpcs' Npc (de.oliver.fancynpcs.api.Npc): an NPC shown to players.
package de.oliver.fancynpcs.api;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Tracks which players see the NPC; what they see is its data. */
public class Npc {
    @Getter
    private final NpcData data;
    @Setter
    private boolean saveToFile;
    private boolean created;
    private final Set<UUID> viewers = new HashSet<>();

    public Npc(NpcData data) {
        this.data = data;
    }

    public void create() {
        created = true;
    }

    /** Shows the created NPC to every online player. */
    public void spawnForAll() {
        if (!created) throw new IllegalStateException("NPC " + data.getName() + " is not created");
        for (Player player : Bukkit.getOnlinePlayers()) viewers.add(player.getUniqueId());
    }

    public void removeForAll() {
        viewers.clear();
    }

    /** Viewers see the data as it is now; nothing is kept apart from it. */
    public void updateForAll() {
        viewers.removeIf(viewer -> Bukkit.getPlayer(viewer) == null);
    }

    public void moveForAll() {
        updateForAll();
    }
}
