// Stand-in for MythicMobs' ItemDrop (io.lumine.mythic.core.drops.droppables.ItemDrop): an item drop
// made from a drop line.
package io.lumine.mythic.core.drops.droppables;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.drops.DropMetadata;

import lombok.Getter;

@Getter
public abstract class ItemDrop {
    private final String line;
    private final MythicLineConfig config;

    protected ItemDrop(String line, MythicLineConfig config) {
        this.line = line;
        this.config = config;
    }

    /** The amount with the drop's bonus items added. */
    protected int rollBonuses(DropMetadata meta, int amount) {
        return amount + Math.max(0, meta.bonus());
    }
}
