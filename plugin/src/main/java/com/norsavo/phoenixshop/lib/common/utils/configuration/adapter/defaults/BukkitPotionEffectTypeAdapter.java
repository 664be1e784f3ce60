/*
 * Converts a PotionEffectType to and from its name string. Reading looks the name up with
 * PotionEffectType.getByName, and writing stores the effect's name in upper case.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;

import java.lang.reflect.Type;

import org.bukkit.potion.PotionEffectType;

public class BukkitPotionEffectTypeAdapter extends ConfigAdapter<PotionEffectType, String> {

    @Override
    public PotionEffectType deserialize(ConfigurationReader reader, Type type, Object object) throws ErrorException, WarningException {
        // Any value that is not a string is reported as a warning naming the type found.
        if (!(object instanceof String)) {
            throw new WarningException("Expected \"String\", founded \"" + object.getClass().getSimpleName() + "\"");
        }

        // getByName returns null for an unknown name, and that null is passed back to the caller
        // without a warning.
        return PotionEffectType.getByName(object.toString());
    }

    @Override
    public String serialize(ConfigurationWriter writer, PotionEffectType effect) throws ErrorException {
        // The name is upper-cased so the written value matches the form used when reading it back.
        return effect.getName().toUpperCase();
    }
}
