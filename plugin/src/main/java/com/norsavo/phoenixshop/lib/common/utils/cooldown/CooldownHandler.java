package com.norsavo.phoenixshop.lib.common.utils.cooldown;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A class to handle cooldowns.
 */
public class CooldownHandler {
    /**
     * Maps each player to the epoch millisecond at which their cooldown ends; expired entries are
     * removed only when checked.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    /**
     * Checks if the player has the cooldown, and uses it if it doesn't.
     * @param player The player to get the cooldown.
     * @param seconds The duration of the cooldown in seconds.
     * @return True if the cooldown is applied, false otherwise.
     */
    public boolean checkAndUseCooldown(Player player, double seconds){
        // Checks if the cooldown is still valid
        if(haveCooldown(player)) return false;

        // Adds the new cooldown to the cache and returns true
        addCooldown(player, seconds);
        return true;
    }

    /**
     * Adds a cooldown to the player.
     * @param player The player to get the cooldown.
     * @param seconds The duration of the cooldown in seconds.
     */
    public void addCooldown(Player player, double seconds) {
        // Fractions of a second are kept down to the millisecond, e.g. 1.5 seconds adds 1500 ms.
        cooldowns.put(player.getUniqueId(), (long) (System.currentTimeMillis() + seconds * 1000));
    }

    /**
     * Checks if the player has a cooldown.
     * @param player The player to get the cooldown.
     * @return True if the player has the cooldown, false otherwise.
     */
    public boolean haveCooldown(Player player) {
        long cachedCooldown = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // Strict comparison keeps the cooldown active through its exact end millisecond; a missing
        // player reads as 0 and is never on cooldown.
        if (System.currentTimeMillis() > cachedCooldown) {
            cooldowns.remove(player.getUniqueId());
            return false;
        }

        return true;
    }

    /**
     * Gets the remaining cooldown of the player.
     * @param player The player to get the cooldown.
     * @return The remaining cooldown in seconds.
     */
    public double getSecondsLeft(Player player){
        if(haveCooldown(player)){
            // Calling haveCooldown first clears an expired entry, so this value is only read while
            // still active.
            long cachedCooldown = cooldowns.getOrDefault(player.getUniqueId(), 0L);
            double leftMillis = (cachedCooldown - System.currentTimeMillis());

            return leftMillis / 1000;
        } else {
            return 0.0D;
        }
    }
}
