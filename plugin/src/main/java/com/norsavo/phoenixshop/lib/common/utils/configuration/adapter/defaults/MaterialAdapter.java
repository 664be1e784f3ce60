/*
 * Converts between a configuration string and a Bukkit Material: deserialize accepts only a String
 * and resolves it through Materials.match, and serialize writes back the enum constant's name. A
 * non-string value or a name that matches nothing is reported as a WarningException, not an
 * ErrorException.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;
import com.norsavo.phoenixshop.sdk.compat.Materials;

import java.lang.reflect.Type;

import org.bukkit.Material;

/**
 * Adapts to and from the {@link org.bukkit.Material} data type.
 */
public class MaterialAdapter extends ConfigAdapter<Material, String> {

    @Override
    public Material deserialize(ConfigurationReader reader, Type expectedType, Object object)
            throws ErrorException, WarningException {
        if (!(object instanceof String)) {
            throw new WarningException(
                    "Expected \"String\", founded \"" + object.getClass().getSimpleName() + "\"");
        }

        // Materials.match yields an Optional, and an empty result becomes a warning that quotes
        // the raw configured text.
        return Materials.match(object.toString()).orElseThrow(() -> new WarningException(
                "Unknown material \"" + object.toString() + "\""));
    }

    @Override
    public String serialize(ConfigurationWriter writer, Material object)
            throws ErrorException {
        // Writes the constant name exactly as it is declared in Material.
        return object.name();
    }

}
