// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_21_R7.CraftSound) of the Minecraft 1.21.11 server: the server's sounds as Bukkit sounds.
package org.bukkit.craftbukkit.v1_21_R7;

import java.util.Locale;

import net.minecraft.sounds.SoundEffect;

import org.bukkit.Sound;

public final class CraftSound {
    private CraftSound() {
    }

    /**
     * The Bukkit sound of the server's sound, matched by key ("block.stone.break" is
     * BLOCK_STONE_BREAK).
     */
    public static Sound minecraftToBukkit(SoundEffect sound) {
        return Sound.valueOf(sound.key().toUpperCase(Locale.ROOT).replace('.', '_'));
    }
}
