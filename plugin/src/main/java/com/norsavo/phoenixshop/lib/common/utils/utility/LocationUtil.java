package com.norsavo.phoenixshop.lib.common.utils.utility;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Block locations stored as text, "world;x;y;z", as chest shops keep their sign and container.
 */
public class LocationUtil {

    public static String serialize(Location location) {
        return location.getWorld().getName() + ";" + location.getBlockX() + ";" + location.getBlockY() + ";" + location.getBlockZ();
    }

    /**
     * Null when the text is not four ";"-separated parts with whole numbers, or when its world is
     * not loaded.
     */
    public static Location unserialize(String serialized) {
        if (serialized == null) {
            return null;
        }
        String[] parts = serialized.split(";");
        if (parts.length != 4) {
            return null;
        }
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            return null;
        }
        try {
            return new Location(world, Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
