// Stand-in for FancyNpcs' NpcData (de.oliver.fancynpcs.api.NpcData): what an NPC is and where.
package de.oliver.fancynpcs.api;

import de.oliver.fancynpcs.api.skins.SkinData;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Location;

@Getter
@Setter
public class NpcData {
    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final UUID creator;
    private Location location;
    private String skin;
    private SkinData skinData;

    public NpcData(String name, UUID creator, Location location) {
        this.name = name;
        this.creator = creator;
        this.location = location;
    }
}
