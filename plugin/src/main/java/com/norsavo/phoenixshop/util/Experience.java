package com.norsavo.phoenixshop.util;

import org.bukkit.entity.Player;

/**
 * A player's experience as a total of points, worked out from the level and the progress bar; the
 * server's own running total also counts points already spent on enchanting, so it is not used.
 */
public final class Experience {

    private Experience() {
    }

    /** The points a player holds: those that reach the current level, plus the bar's share of the next. */
    public static int total(Player player) {
        int level = player.getLevel();
        return toReach(level) + Math.round(player.getExp() * toNext(level));
    }

    /** Sets the level and bar so that the player holds {@code total} points; below zero counts as zero. */
    public static void set(Player player, int total) {
        int points = Math.max(0, total);
        int level = 0;
        while (toReach(level + 1) <= points) {
            level++;
        }
        player.setLevel(level);
        player.setExp((points - toReach(level)) / (float) toNext(level));
    }

    /** Points from zero to the start of {@code level}. Example: level 16 takes 352, level 30 takes 1395. */
    private static int toReach(int level) {
        if (level <= 16) {
            return level * level + 6 * level;
        }
        if (level <= 31) {
            return (int) (2.5 * level * level - 40.5 * level + 360);
        }
        return (int) (4.5 * level * level - 162.5 * level + 2220);
    }

    /** Points from the start of {@code level} to the next one. */
    private static int toNext(int level) {
        if (level <= 15) {
            return 2 * level + 7;
        }
        if (level <= 30) {
            return 5 * level - 38;
        }
        return 9 * level - 158;
    }
}
