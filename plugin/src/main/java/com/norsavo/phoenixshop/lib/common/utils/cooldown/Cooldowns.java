package com.norsavo.phoenixshop.lib.common.utils.cooldown;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A class to handle cooldowns.
 */
public class Cooldowns {

    /**
     * Keyed by player and identifier so one player can run several independent cooldowns at once.
     */
    private Table<UUID, String, Long> cooldowns = HashBasedTable.create();

    /**
     * Checks if the player has the cooldown, and uses it if it doesn't.
     * @param player The player to get the cooldown.
     * @param identifier The identifier of the cooldown.
     * @param seconds The duration of the cooldown in seconds.
     * @return True if the cooldown is applied, false otherwise.
     */
    public boolean checkAndUseCooldown(Player player, String identifier, double seconds){
        // Checks if the cooldown is still valid
        if(haveCooldown(player, identifier)) return false;

        // Adds the new cooldown to the cache and returns true
        addCooldown(player, identifier, seconds);
        return true;
    }

    /**
     * Adds a cooldown to the player.
     * @param player The player to get the cooldown.
     * @param identifier The identifier of the cooldown.
     * @param seconds The duration of the cooldown in seconds.
     */
    public void addCooldown(Player player, String identifier, double seconds) {
        // Replaces any existing end time for this pair, which can extend or shorten a running
        // cooldown.
        cooldowns.put(player.getUniqueId(), identifier, (long) (System.currentTimeMillis() + seconds * 1000));
    }

    /**
     * Removes the cooldown of the player.
     * @param player The player to remove the cooldown.
     * @param identifier The identifier of the cooldown.
     */
    public void removeCooldown(Player player, String identifier) {
        // Removes only the given identifier and leaves the player's other cooldowns in place.
        cooldowns.remove(player.getUniqueId(), identifier);
    }

    /**
     * Checks if the player has a cooldown.
     * @param player The player to get the cooldown.
     * @param identifier The identifier of the cooldown.
     * @return True if the player has the cooldown, false otherwise.
     */
    public boolean haveCooldown(Player player, String identifier) {
        // Null means no cooldown was ever added for this pair, or it was already removed.
        Long cachedCooldown = cooldowns.get(player.getUniqueId(), identifier);
        if(cachedCooldown == null) return false;

        // An expired entry is removed on read, so the table only shrinks when cooldowns are
        // checked.
        if (System.currentTimeMillis() > cachedCooldown) {
            cooldowns.remove(player.getUniqueId(), identifier);
            return false;
        }

        return true;
    }
}
