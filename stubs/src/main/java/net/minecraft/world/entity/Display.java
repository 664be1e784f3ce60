// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.Display), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.World;

/**
 * The server's display entities; what they show is kept by their
 * Bukkit views.
 */
public abstract class Display extends Entity {
    protected Display(EntityTypes<?> type, World level) {
        super(type, level);
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityTypes<?> type, World level) {
            super(type, level);
        }
    }

    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityTypes<?> type, World level) {
            super(type, level);
        }
    }

    public static class TextDisplay extends Display {
        public TextDisplay(EntityTypes<?> type, World level) {
            super(type, level);
        }
    }
}
