package com.norsavo.phoenixshop.lib.common.utils.scoreboard;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * Claims a player's scoreboard for a plugin by storing plugin-owned metadata
 * on the player.
 *
 * <p>A claim left behind by a plugin that has since disabled is treated as
 * stale and does not count as claimed by another plugin.</p>
 */
public final class ScoreboardClaim {
    /**
     * Shared key; each plugin's claim is stored as its own metadata value under it, so several
     * plugins can hold a claim at once.
     */
    private static final String KEY = "phoenix-scoreboard-claim";

    private ScoreboardClaim() {
    }

    public static void claim(Player player, Plugin owner) {
        player.setMetadata(KEY, new FixedMetadataValue(owner, Boolean.TRUE));
    }

    public static void release(Player player, Plugin owner) {
        player.removeMetadata(KEY, owner);
    }

    /**
     * Ignores this plugin's own claim and any claim whose owner is null or disabled.
     */
    public static boolean isClaimedByOther(Player player, Plugin self) {
        List<MetadataValue> values = player.getMetadata(KEY);
        for (MetadataValue value : values) {
            Plugin owner = value.getOwningPlugin();
            if (owner != null && !owner.equals(self) && owner.isEnabled()) {
                return true;
            }
        }
        return false;
    }
}
