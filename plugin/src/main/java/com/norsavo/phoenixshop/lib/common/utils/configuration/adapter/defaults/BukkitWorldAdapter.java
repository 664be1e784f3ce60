/*
 * Converts a Bukkit World to and from its name. Reading requires a string and a world with that
 * name that is currently loaded; otherwise it raises a warning. Writing stores the world's name.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;

import java.lang.reflect.Type;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class BukkitWorldAdapter extends ConfigAdapter<World, String> {

    @Override
    public World deserialize(ConfigurationReader reader, Type type, Object object) throws ErrorException, WarningException {
        // Any value that is not a string is reported as a warning naming the type found.
        if (!(object instanceof String)) {
            throw new WarningException("Expected \"String\", founded \"" + object.getClass().getSimpleName() + "\"");
        }
        // The lookup is by exact name, and the world must already be loaded when the configuration
        // is read.
        World bukkitWorld = Bukkit.getWorld((String) object);
        if (bukkitWorld == null) {
            throw new WarningException("World \"" + (String) object + "\" does not exist.");
        }
        return bukkitWorld;
    }

    @Override
    public String serialize(ConfigurationWriter writer, World world) {
        // Storing the name rather than the object lets the reference be resolved again on each
        // read.
        return world.getName();
    }
}
