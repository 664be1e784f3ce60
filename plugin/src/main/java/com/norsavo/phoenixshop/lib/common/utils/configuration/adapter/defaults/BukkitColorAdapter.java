/*
 * Converts org.bukkit.Color to and from a hex string such as "#ff8000". Reading parses the string
 * with java.awt.Color.decode and copies its red, green and blue into a Bukkit color. Writing
 * formats the three components as lowercase two-digit hex.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;

import java.lang.reflect.Type;

import org.bukkit.Color;

public class BukkitColorAdapter extends ConfigAdapter<Color, String> {

    @Override
    public Color deserialize(ConfigurationReader reader, Type type, Object object) throws ErrorException, WarningException {
        // Any non-string value, for example a number written without quotes, is reported as a
        // warning that names the type actually found.
        if (!(object instanceof String)) {
            throw new WarningException("Expected \"String\", founded \"" + object.getClass().getSimpleName() + "\"");
        }

        // decode also accepts forms such as "0xff8000" or plain decimal; a malformed string throws
        // NumberFormatException rather than WarningException.
        java.awt.Color javaColor = java.awt.Color.decode(object.toString());
        return Color.fromRGB(javaColor.getRed(), javaColor.getGreen(), javaColor.getBlue());
    }

    @Override
    public String serialize(ConfigurationWriter writer, Color color) {
        // Red 255, green 128 and blue 0 give "#ff8000"; components are 0 to 255, so the result is
        // always seven characters and can be read back by deserialize.
        return String.format("#%02x%02x%02x",
                color.getRed(),
                color.getGreen(),
                color.getBlue());
    }
}
