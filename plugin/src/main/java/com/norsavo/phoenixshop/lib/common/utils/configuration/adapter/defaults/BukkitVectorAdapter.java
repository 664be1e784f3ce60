/*
 * Converts a Bukkit Vector to and from a ConfigVector holding x, y and z. Reading lets the reader
 * map the raw section into a ConfigVector and copies its three coordinates. Writing copies them
 * back out.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ConfigVector;

import java.lang.reflect.Type;

import org.bukkit.util.Vector;

public class BukkitVectorAdapter extends ConfigAdapter<Vector, ConfigVector> {

    @Override
    public Vector deserialize(ConfigurationReader reader, Type type, Object object) throws ErrorException, WarningException {
        // The reader turns the raw section into typed ConfigVector fields, so this adapter does no
        // type checks of its own.
        ConfigVector section = (ConfigVector) reader.toComplexObject(ConfigVector.class, null, object);
        return new Vector(
                section.getX(),
                section.getY(),
                section.getZ()
        );
    }

    @Override
    public ConfigVector serialize(ConfigurationWriter writer, Vector location) {
        // Only x, y and z are kept, so reading the value back gives an equal vector.
        return new ConfigVector(location.getX(), location.getY(), location.getZ());
    }
}
