/*
 * Converts java.awt.Color to and from a hex string. Reading requires a string and parses it with
 * Color.decode, and writing formats red, green and blue as "#rrggbb" in lowercase hex.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;

import java.awt.Color;
import java.lang.reflect.Type;

public class JavaColorAdapter extends ConfigAdapter<Color, String> {

    @Override
    public Color deserialize(ConfigurationReader reader, Type type, Object object) throws ErrorException, WarningException {
        // Any value that is not a string is reported as a warning naming the type found.
        if (!(object instanceof String)) {
            throw new WarningException("Expected \"String\", founded \"" + object.getClass().getSimpleName() + "\"");
        }

        // decode accepts "#", "0x" or plain decimal forms, ignores alpha, and throws
        // NumberFormatException on malformed text.
        return Color.decode(object.toString());
    }

    @Override
    public String serialize(ConfigurationWriter writer, Color color) {
        // Red 0, green 128 and blue 255 give "#0080ff"; any alpha in the color is not written.
        return String.format("#%02x%02x%02x",
                color.getRed(),
                color.getGreen(),
                color.getBlue());
    }
}
