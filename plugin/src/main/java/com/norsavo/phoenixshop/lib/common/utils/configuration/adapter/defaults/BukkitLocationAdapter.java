/*
 * Converts a Bukkit Location to and from a ConfigLocation holding a world name, coordinates, yaw
 * and pitch. Reading first maps the raw value into a ConfigLocation through the reader, then looks
 * up the world by name. Writing stores the world's name, so the world is looked up again each time
 * the file is read.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ConfigLocation;

import java.lang.reflect.Type;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class BukkitLocationAdapter extends ConfigAdapter<Location, ConfigLocation> {



    @Override
    public Location deserialize(ConfigurationReader reader, Type type, Object object) throws ErrorException, WarningException {
        // The reader maps the raw section into ConfigLocation fields, which gives this adapter
        // typed access to the world name, coordinates and angles.
        ConfigLocation section = (ConfigLocation) reader.toComplexObject(ConfigLocation.class, null, object);

        // The world must already be loaded when the configuration is read; otherwise a warning
        // naming it is raised.
        World bukkitWorld = Bukkit.getWorld(section.getWorld());
        if (bukkitWorld == null) {
            throw new WarningException("World \"" + section.getWorld() + "\" does not exist.");
        }
        return new Location(bukkitWorld,
                section.getX(),
                section.getY(),
                section.getZ(),
                section.getYaw(),
                section.getPitch()
        );
    }

    @Override
    public ConfigLocation serialize(ConfigurationWriter writer, Location location) {
        // Only the world's name is kept, not the World object, so the value stays valid across
        // restarts as long as a world with that name exists.
        return new ConfigLocation(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }
}
