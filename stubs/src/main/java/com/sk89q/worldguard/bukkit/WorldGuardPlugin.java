// Stand-in for the WorldGuard plug-in (com.sk89q.worldguard.bukkit.WorldGuardPlugin): the plug-in that owns the regions.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {

    public LocalPlayer wrapPlayer(Player player) {
        return new LocalPlayer() {
            @Override
            public UUID getUniqueId() {
                return player.getUniqueId();
            }

            @Override
            public String getName() {
                return player.getName();
            }

            @Override
            public boolean hasPermission(String permission) {
                return player.hasPermission(permission);
            }
        };
    }
}
